/*
 * Shows the agreement screen. On creation it shows a loading indicator and requests the agreement;
 * the result comes back through onEventMainThread. Event code 7 carries an AgreementModel whose
 * title and content fill the two text views. Code 8 carries a message string, shown in a dialog
 * whose button closes the page. Every event then goes to handleEvent, with a flag telling whether
 * this screen consumed it.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.AgreementModel;

public class AgreementActivity extends EventActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        pageName = "fuwuxieyi";

        showLoading();

        // The request does not return its result here; the agreement or an error comes back later
        // as bus event 7 or 8.
        HttpManager.fetchAgreement();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Leaving by the back button and leaving by the error dialog both use this
                // slide-down exit animation, so the two ways out look the same.
                overridePendingTransition(R.anim.empty_anim, R.anim.translate_out_to_bottom);
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent event) {

        boolean eventIsConsumed = false;

        switch (event.getCode()) {

            case 7:
                // The data is cast without a check, so code 7 must always carry an AgreementModel.
                AgreementModel agreementModel = (AgreementModel) event.getData();
                ((TextView) findViewById(R.id.title)).setText(agreementModel.getTitle());
                ((TextView) findViewById(R.id.content)).setText(agreementModel.getContent());
                eventIsConsumed = true;
                break;

            case 8:
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.empty_anim, R.anim.translate_out_to_bottom);
                    }
                }, null, null, false);
                eventIsConsumed = true;
                break;
        }

        // Every event reaches this call, including codes this switch ignores; for those the flag
        // stays false.
        handleEvent(event, eventIsConsumed);
    }
}
