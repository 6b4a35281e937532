/*
 * Shows the contact details that come back from a settings request, revealing only the sections
 * whose value is non-empty. onCreate wires the views and back button, then shows the loading state
 * and fires the request. The result or an error message arrives through onEventMainThread as a bus
 * event.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.ContactModel;

public class ContactUsActivity extends EventActivity {

	private LinearLayout phoneLayout;

	private LinearLayout webLayout;

	private LinearLayout mailLayout;

	private LinearLayout addressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		pageName = "lianxiwomen";

		initViews();

		initTitle();

		initListeners();

		// The reply is not returned here. It comes back through onEventMainThread with code 76 on
		// success or code 77 with a message.
		showLoading();
		HttpManager.fetchSettings();
	}

	private void initViews() {
		phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		webLayout = (LinearLayout) findViewById(R.id.web_layout);
		mailLayout = (LinearLayout) findViewById(R.id.mail_layout);
		addressLayout = (LinearLayout) findViewById(R.id.address_layout);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title))
				.setText(AppUtils.getString(R.string.title_activity_contact_us));
	}

	private void initListeners() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.finishWithAnim(ContactUsActivity.this);
			}
		});
	}

	@Override
	public void onEventMainThread(BusEvent event) {
		boolean handled = true;
		switch (event.getCode()) {
		case 76:
			ContactModel contact = (ContactModel) event.getData();
			// A section is made visible only when its field is non-empty. Empty fields leave the
			// section at whatever visibility the layout gives it.
			if (!TextUtils.isEmpty(contact.getPhone())) {
				phoneLayout.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.phone)).setText(AppUtils
						.underline(contact.getPhone()));
			}
			if (!TextUtils.isEmpty(contact.getWebsite())) {
				webLayout.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.web)).setText(AppUtils
						.underline(contact.getWebsite()));
			}
			if (!TextUtils.isEmpty(contact.getMail())) {
				mailLayout.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.mail)).setText(contact.getMail());
			}
			if (!TextUtils.isEmpty(contact.getAddress())) {
				addressLayout.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.address)).setText(contact.getAddress());
			}
			break;
		case 77:
			// Code 77 carries a message string. It is shown in a non-cancelable dialog with one
			// button and no click listener.
			AppUtils.showDialog(this,
					(String) event.getData(),
					AppUtils.getString(R.string.alertdialog_pos), null, null,
					null, false);
			break;
		default:
			handled = false;
			break;
		}
		// handled is false only for codes not matched above.
		handleEvent(event, handled);
	}
}
