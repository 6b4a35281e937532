/*
 * Single-level picker for experience, filled from names and ids extras. A tap stores the row's
 * name and id in static fields, posts event 1014 to announce the choice, and closes the screen. It
 * extends BaseActivity and defines no onEventMainThread, so it posts events but handles none
 * itself.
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
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;

public class ChooseExperienceActivity extends BaseActivity {

    private TextView title;
    private ListView listView;

    /**
     * Static so the choice can be read after this screen has finished.
     */
    public static String selectedExperience;
    public static long selectedExperienceId;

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
        title.setText(AppUtils.getString(R.string.register_experience_hint));
        String[] names = getIntent().getStringArrayExtra("names");
        int[] ids = getIntent().getIntArrayExtra("ids");
        ChoiceAdapter adapter = new ChoiceAdapter(this, names, ids);
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes with a plain finish(), while a pick closes through finishWithAnim.
                finish();
            }
        });
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            public void onThrottledItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedExperience = (String) listView.getItemAtPosition(position);
                selectedExperienceId = listView.getItemIdAtPosition(position);
                // Posted after both statics are set, so anything handling 1014 reads the new
                // choice.
                MyApp.eventBus.post(new BusEvent(1014, null));
                AppUtils.finishWithAnim(ChooseExperienceActivity.this);
            }
        });
    }
}
