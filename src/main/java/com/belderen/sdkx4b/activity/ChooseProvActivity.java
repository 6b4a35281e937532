/*
 * Lets the user pick a province from a list, then fetches that province's cities and either opens
 * the city chooser or, when there are none, clears the lower-level choices and closes. The list's
 * names and ids arrive as intent extras. A row click records its position and starts a request.
 * The result comes back as a bus event, so the chosen name and id are read from the list only
 * then, using the stored position. The outcome is kept in static fields.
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

public class ChooseProvActivity extends EventActivity {

	/**
	 * Static, so the chosen province outlives this activity and other classes can read it. It is
	 * set only when the city response arrives, not on click.
	 */
	public static String selectedName;

	public static long selectedId;

	private TextView titleView;

	private ListView listView;

	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);

		initViews();

		initData();

		initListeners();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listview);
	}

	private void initData() {
		titleView.setText(AppUtils.getString(R.string.register_choose_prov));
		// Parallel arrays from the caller. The adapter pairs names[i] with ids[i].
		String[] names = getIntent().getStringArrayExtra("names");
		int[] ids = getIntent().getIntArrayExtra("ids");

		listView.setAdapter(new ChoiceAdapter(this, names, ids));
	}

	private void initListeners() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.finishWithAnim(ChooseProvActivity.this);
			}
		});

		listView.setOnItemClickListener(new ThrottledItemClickListener() {
			@Override
			public void onThrottledItemClick(AdapterView<?> parent, View view,
											 int position, long id) {
				// The network reply arrives later as a bus event, so the row is remembered here
				// for the code 12 branch to read.
				selectedPosition = position;
				showLoading();
				// id is the adapter's item id for the clicked row.
				HttpManager.fetchCitiesByProvince(id);
			}
		});
	}

	@Override
	public void onEventMainThread(BusEvent event) {
		boolean handled = true;
		switch (event.getCode()) {
		case 12:
			selectedName = (String) listView
					.getItemAtPosition(selectedPosition);
			selectedId = listView.getItemIdAtPosition(selectedPosition);
			JSONArray jsonCities = ((JSONArray) event.getData());

			if (jsonCities != null) {
				// Both arrays are sized to the response length, so parseJsonPairs fills them index
				// for index.
				int citiesNum = jsonCities.length();
				String[] cityNames = new String[citiesNum];
				int[] cityIds = new int[citiesNum];

				AppUtils.parseJsonPairs(jsonCities, cityNames, cityIds);

				Intent intent = new Intent(this, ChooseCityActivity.class);
				intent.putExtra("names", cityNames);
				intent.putExtra("ids", cityIds);
				AppUtils.startActivity(this, intent);
			} else {
				// No cities for this province: clear the lower levels and close the chooser
				ChooseCityActivity.selectedCity = "";
				ChooseCityActivity.selectedCityId = -1L;
				ChooseDistActivity.selectedDist = "";
				ChooseDistActivity.selectedDistId = -1L;
				// This activity handles code 1010 itself, below, by finishing.
				MyApp.eventBus.post(new BusEvent(1010, null));
			}
			break;
		case 1010:
			AppUtils.finishWithAnim(this);
			break;
		default:
			handled = false;
			break;
		}
		handleEvent(event, handled);
	}
}
