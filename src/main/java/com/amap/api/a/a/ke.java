package com.amap.api.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.belderen.sdkx4b.R;

/**
 * 显示旋转加载动画的对话框
 */
public final class ke extends DialogFragment {
	
	private Animation a;
	
	/**
	 * The dialog cannot be cancelled by the user, so it stays until dismissed in code. It has no
	 * title and a transparent window background.
	 */
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		View dialogContent = kv.a(getActivity(), R.mipmap.battery_recycling, null);
		ImageView loadingView = (ImageView) dialogContent.findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);

		// One full turn about the view's own centre (1 is RELATIVE_TO_SELF, 0.5f) every 2 s. It is
		// linear and repeats forever.
		a = new RotateAnimation(0, 360, 1, 0.5f, 1, 0.5f);
		a.setRepeatCount(Animation.INFINITE);
		a.setInterpolator(new LinearInterpolator());
		a.setDuration(2000);
		a.setRepeatCount(Animation.INFINITE);
		loadingView.startAnimation(a);

		dialog.setContentView(dialogContent);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Stops the endless rotation. a is null if the dialog was never created.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (a != null) {
			a.cancel();
		}
	}
	
}
