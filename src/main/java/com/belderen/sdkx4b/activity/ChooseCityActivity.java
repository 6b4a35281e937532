/*
 * Shows the city list passed in as parallel names and ids extras and, on a tap, requests that
 * city's districts. When the reply arrives as code 13, the chosen city's name and row id go into
 * static fields. A non-null district array opens ChooseDistActivity with its own names and ids,
 * while a null array clears the district statics and posts 1010 at once. Event 1010, posted here
 * or by the district screen, finishes this activity, so the city and district screens close
 * together.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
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
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;

import org.json.JSONArray;

public class ChooseCityActivity extends EventActivity {

    private TextView title;
    private ListView listView;
    /**
     * Saved at tap time because the city name and id are only read back once the district reply
     * arrives.
     */
    private int selectedPosition;

    /**
     * Static so the chosen city can still be read after this screen has finished.
     */
    public static String selectedCity;
    public static long selectedCityId;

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
        title.setText(AppUtils.getString(R.string.register_choose_city));
        String[] names = getIntent().getStringArrayExtra("names");
        int[] ids = getIntent().getIntArrayExtra("ids");
        ChoiceAdapter adapter = new ChoiceAdapter(this, names, ids);
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ChooseCityActivity.this);
            }
        });
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            public void onThrottledItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                showLoading();
                // The id sent is the row id reported by the adapter for the tapped row.
                HttpManager.fetchDistrictsByCity(id);
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent e) {
        boolean handled = false;
        switch (e.getCode()) {
            case 13:
                // The city is committed only on a successful reply, not at tap time.
                selectedCity = (String) listView.getItemAtPosition(selectedPosition);
                selectedCityId = listView.getItemIdAtPosition(selectedPosition);
                JSONArray districtsArray = (JSONArray) e.getData();
                if (districtsArray != null) {
                    int districtCount = districtsArray.length();
                    // Both arrays are sized to the JSON array so parseJsonPairs can fill one slot
                    // per entry; with 4 districts, names and ids each hold 4 values.
                    String[] names = new String[districtCount];
                    int[] ids = new int[districtCount];
                    AppUtils.parseJsonPairs(districtsArray, names, ids);
                    Intent intent = new Intent(this, ChooseDistActivity.class);
                    intent.putExtra("names", names);
                    intent.putExtra("ids", ids);
                    AppUtils.startActivity(this, intent);
                } else {
                    // City without districts: finish the selection with an empty district
                    ChooseDistActivity.selectedDist = "";
                    ChooseDistActivity.selectedDistId = -1;
                    MyApp.eventBus.post(new BusEvent(1010, null));
                }
                handled = true;
                break;
            case 1010:
                AppUtils.finishWithAnim(this);
                handled = true;
                break;
        }
        handleEvent(e, handled);
    }
}
