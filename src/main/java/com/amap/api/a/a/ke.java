/*
 * Shows a loading dialog with no title, a transparent window background and an image that spins
 * without end. onCreateDialog builds the dialog and starts the rotation, keeping it in a field so
 * onDismiss can cancel it. The user cannot cancel the dialog, so it closes only when dismissed
 * from code.
 */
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
	
	/**
	 * Created in onCreateDialog and read in onDismiss.
	 */
	private Animation rotation;
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent background lets only the inflated content show, without the default
		// dialog frame colour.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		View dialogContent = kv.a(getActivity(), R.mipmap.battery_recycling, null);
		ImageView loadingView = (ImageView) dialogContent.findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);

		// One full turn about the view's own centre every 2 s. It is linear and repeats forever.
		rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setDuration(2000);
		rotation.setRepeatCount(Animation.INFINITE);
		loadingView.startAnimation(rotation);

		dialog.setContentView(dialogContent);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Stops the endless rotation. rotation is null if the dialog was never created.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// The superclass runs its own dismiss handling before the animation is stopped.
		super.onDismiss(dialog);
		if (rotation != null) {
			rotation.cancel();
		}
	}
	
}
