/*
 * Hosts a VinInfoDialog as the activity's only visible UI and routes bus events to it. onCreate
 * builds the dialog for the "orderId" extra, or with defaults when there is none, and shows it at
 * once. Activity results are passed to the dialog. onEventMainThread updates the dialog's company
 * text, re-enables its VIN input, shows a toast, or closes both dialog and activity, depending on
 * the event code. Every event then goes to handleEvent with a flag saying whether it was handled
 * here.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.dialog.VinInfoDialog;
import com.belderen.sdkx4b.model.EbikeVinModel;
import com.belderen.sdkx4b.util.AppUtils;

/**
 * 用户资料编辑窗口
 *
 */
public class UserInfoEditActivity extends EventActivity {
    private VinInfoDialog editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "dangmianfukuanDialog";
        // -1 is the default when the extra is absent, so it doubles as the "no order" marker; an
        // order id of -1 would also take the default path.
        int orderId = getIntent().getIntExtra("orderId", -1);

        if (orderId != -1) {
            editor = new VinInfoDialog(this).createDialog(orderId);
        } else {
            editor = new VinInfoDialog(this).initDefault();
        }
        editor.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (editor != null) {
            editor.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // Starts true; only code 103 and unknown codes clear it.
        boolean handled = true;
        switch (event.getCode()) {
            // Code 105 carries an EbikeVinModel. The company text is "identity-label", where the
            // label depends on isCanBaoxiao. Step 3 then allows car-model input only for a
            // non-normal identity that is not reimbursable. For example, an identity equal to the
            // user_type_normal string gives false whatever isCanBaoxiao says.
            case 105:
                if (editor != null) {
                    editor.vinInput.setEnabled(true);
                    EbikeVinModel ebikeVinModel = (EbikeVinModel) event.getData();
                    String companyTypeText = AppUtils.getString(R.string.dialog_user_info_step_unreimbursable);
                    if (ebikeVinModel.isCanBaoxiao()) {
                        companyTypeText = AppUtils.getString(R.string.dialog_user_info_step_reimbursable);
                    }
                    editor.setCompanyText(ebikeVinModel.getIdentity() + "-" + companyTypeText);

                    boolean inputCarModelEnabled = (!AppUtils.getString(R.string.user_type_normal).equals(ebikeVinModel.getIdentity()))
                            && (!ebikeVinModel.isCanBaoxiao());
                    editor.goToStep3(inputCarModelEnabled);
                }
                break;
            // Code 103 sets the same company text but neither advances a step nor re-enables the
            // VIN input, and it is reported as unhandled.
            case 103:
                if (editor != null) {
                    EbikeVinModel ebikeVinModel = (EbikeVinModel)event.getData();
                    String companyTypeText = AppUtils.getString(R.string.dialog_user_info_step_unreimbursable);
                    if (ebikeVinModel.isCanBaoxiao()) {
                        companyTypeText = AppUtils.getString(R.string.dialog_user_info_step_reimbursable);
                    }
                    editor.setCompanyText(ebikeVinModel.getIdentity() + "-" + companyTypeText);
                }
                handled = false;
                break;
            // Code 106 carries a String message, shown centred after the VIN input is unlocked
            // again.
            case 106:
                if (editor != null) {
                    editor.vinInput.setEnabled(true);
                    AppUtils.showToast((String)event.getData(), Gravity.CENTER);
                }
                break;
            case 107:
                if (editor != null) {
                    // The dialog is dismissed first so its window does not outlive the finishing
                    // activity.
                    editor.getDialog().dismiss();
                }
                finish();
                break;
            default:
                handled = false;
                break;
        }
        // Called for every event, including those consumed above.
        handleEvent(event, handled);
    }
}
