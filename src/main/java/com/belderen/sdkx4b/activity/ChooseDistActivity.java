/*
 * Last step of the city and district picker. It shows the districts passed in as names and ids
 * extras. A tap stores the district name and row id in static fields and posts event 1010; this
 * screen and ChooseCityActivity both finish when that event arrives.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.adapter.ChoiceAdapter;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;

public class ChooseDistActivity extends EventActivity {

    private TextView title;
    private ListView listView;
    private int selectedPosition;

    /**
     * Static so the result can be read after this screen is gone; ChooseCityActivity sets "" and
     * -1 here for a city that has no districts.
     */
    public static String selectedDist;
    public static long selectedDistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        initViews();
        setupList();
        setListeners();
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.listview);
    }

    private void setupList() {
        title.setText(AppUtils.getString(R.string.register_choose_dist));
        String[] names = getIntent().getStringArrayExtra("names");
        int[] ids = getIntent().getIntArrayExtra("ids");
        ChoiceAdapter adapter = new ChoiceAdapter(this, names, ids);
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ChooseDistActivity.this);
            }
        });
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            public void onThrottledItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                selectedDist = (String) listView.getItemAtPosition(selectedPosition);
                selectedDistId = listView.getItemIdAtPosition(selectedPosition);
                // The screen does not finish directly; it posts 1010 so that it closes in
                // onEventMainThread together with the city screen.
                MyApp.eventBus.post(new BusEvent(1010, null));
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent e) {
        // Starts as true and is cleared only by the default case, so only code 1010 counts as
        // consumed here.
        boolean handled = true;
        switch (e.getCode()) {
            case 1010:
                AppUtils.finishWithAnim(this);
                break;
            default:
                handled = false;
                break;
        }
        handleEvent(e, handled);
    }
}
