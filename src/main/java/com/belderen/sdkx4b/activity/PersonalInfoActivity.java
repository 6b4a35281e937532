/*
 * Shows the mechanic's profile fetched from the server, together with a tappable service phone
 * number. onCreate fills the title and number, binds the listeners, then shows loading and
 * requests the account info. The reply arrives as event 70 with a MechanicInfoModel that fills the
 * name, phone, address, experience and head image, or as event 71 with an error message shown in a
 * dialog.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.MechanicInfoModel;

/**
 * 个人资料Activity
 */
public class PersonalInfoActivity extends EventActivity {

    /**
     * The confirm prompt and the tel: URI both read this view's text, so whatever showContactInfo
     * sets is the number that gets dialled.
     */
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        pageName = "gerenziliao";

        initViews();
        showContactInfo();
        bindListeners();
        // Loading is shown before the request, so progress stays visible until event 70 or 71
        // arrives.
        showLoading();
        HttpManager.fetchAccountInfo();
    }

    /**
     * 初始化界面信息
     */
    private void initViews() {
        phoneText = (TextView) findViewById(R.id.tip_phone);
    }

    /**
     * 显示联系人信息
     */
    private void showContactInfo() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_personal_info));
        // underline returns styled text; getText().toString() later turns it back into a plain
        // string for the prompt and the URI.
        phoneText.setText(AppUtils.underline("400-0000-000"));
    }

    /**
     * 绑定相应的事件
     */
    private void bindListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(PersonalInfoActivity.this);
            }
        });
        // Tapping the number first asks for confirmation. Only the positive button has a listener,
        // and that listener opens the dialer.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialog(PersonalInfoActivity.this,
                        AppUtils.formatString(R.string.sure_call, phoneText.getText().toString()),
                        AppUtils.getString(R.string.map_sure_call_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_DIAL opens the dialer with the number, which needs no
                                // CALL_PHONE permission.
                                startActivity(new Intent(Intent.ACTION_DIAL,
                                        Uri.parse("tel:" + phoneText.getText().toString())));
                            }
                        }, AppUtils.getString(R.string.alertdialog_neg), null, false);
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        boolean handled = false;
        int code = event.getCode();
        switch (code) {
            case 71:
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), null,
                        null, null, false);
                handled = true;
                break;
            case 70:
                // 显示个人资料
                MechanicInfoModel model = (MechanicInfoModel) event.getData();
                ((TextView) findViewById(R.id.name)).setText(model.getMechanicName());
                ((TextView) findViewById(R.id.phone)).setText(model.getMechanicPhone());
                ((TextView) findViewById(R.id.address)).setText(model.getMechanicAddress());
                // getMechaniceExp is used directly as an index into register_experiences, so it
                // must lie between 0 and the array length minus 1. Any other value throws
                // ArrayIndexOutOfBoundsException.
                String[] experiences = getResources().getStringArray(R.array.register_experiences);
                ((TextView) findViewById(R.id.experience)).setText(experiences[model.getMechaniceExp()]);
                MyApp.loadImage((ImageView) findViewById(R.id.head), model.getMechanicImg(), R.mipmap.head);
                handled = true;
                break;
        }
        handleEvent(event, handled);
    }
}
