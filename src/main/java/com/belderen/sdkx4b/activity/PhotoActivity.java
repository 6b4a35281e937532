/*
 * Shows one photo from a static shared list full screen, with a zoom-in animation, and lets the
 * user delete it or close. Callers fill photos and pass showIndex in the intent, and onCreate
 * checks both before anything is shown. The photo is scaled up from a pivot computed from its row
 * and column in a three-column layout. Delete returns the index to the caller with result code 1,
 * and onDestroy clears photos, so the list must be set before each launch.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.util.AppUtils;

import java.util.List;

/**
 * 查看大图并可删除的Activity，需先设置photos变量
 */
public class PhotoActivity extends BaseActivity {

    /**
     * Static, so the caller can hand over bitmaps without putting them in the intent. This class
     * only reads it and then sets it to null in onDestroy.
     */
    public static List<Bitmap> photos; // 照片缓存

    private ImageView photoView, closeButton; // 照片, 关闭按钮
    private TextView deleteButton; // 删除按钮

    /**
     * Read from the "showIndex" extra; the default of -1 fails the bounds check in onCreate.
     */
    private int showIndex; // 要显示的照片坐标

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        pageName = "chakanzhaopian";

        initViews();
        showIndex = getIntent().getIntExtra("showIndex", -1);
        // Rejects a null list or an index outside 0 to size minus 1 with a toast and an immediate
        // close. For example, showIndex 3 with two photos is rejected.
        if (photos == null || showIndex < 0 || showIndex >= photos.size()) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            closeWithAnimation();
            return;
        }

        showPhoto();
        bindListeners();
    }

    /**
     * 初始化界面信息
     */
    private void initViews() {
        photoView = (ImageView) findViewById(R.id.photo);

        deleteButton = (TextView) findViewById(R.id.delete);
        closeButton = (ImageView) findViewById(R.id.close);
    }

    /**
     * 显示大图
     */
    private void showPhoto() {
        photoView.setImageBitmap(photos.get(showIndex));

        float pivotXPercentage, pivotYPercentage;
        // The column, index % 3, picks the horizontal pivot: 0.18 for the left column, 0.82 for
        // the right and 0.5 for the middle.
        switch (showIndex % 3) {
            case 0:
                pivotXPercentage = 0.18f;
                break;
            case 2:
                pivotXPercentage = 0.82f;
                break;
            default:
                pivotXPercentage = 0.5f;
        }
        // With fewer than three photos there is a single row, so one middle value is used.
        // Otherwise indexes 0 to 2 use 0.487 and all later indexes use 0.663. For example, index 4
        // of 5 photos gives column 1, so x is 0.5, and row 1, so y is 0.663.
        if (photos.size() < 3) {
            pivotYPercentage = 0.575f;
        } else if (showIndex / 3 == 0) {
            pivotYPercentage = 0.487f;
        } else {
            pivotYPercentage = 0.663f;
        }
        // Scales from 21% to full size around that point, measured relative to the parent.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.21f, 1.0f, 0.21f, 1.0f, Animation.RELATIVE_TO_PARENT,
                pivotXPercentage, Animation.RELATIVE_TO_PARENT, pivotYPercentage);
        scaleAnimation.setStartOffset(150);
        // Keeps the 0.21 scale applied during the 150 ms start offset, so the full-size photo does
        // not flash before the 250 ms grow begins.
        scaleAnimation.setFillBefore(true);
        scaleAnimation.setDuration(250);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        photoView.startAnimation(scaleAnimation);
    }

    /**
     * 绑定相应控件事件
     */
    private void bindListeners() {
        deleteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent();
                // Result code 1 with deleteIndex tells the caller which photo to remove; this
                // activity never changes photos itself.
                intent.putExtra("deleteIndex", showIndex);
                setResult(1, intent);
                closeWithAnimation();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });
    }

    /**
     * 带动画的退出
     */
    private void closeWithAnimation() {
        // Starts the fade on the photo and then finishes at once, with alpha_out also used as the
        // window exit animation.
        AppUtils.hideWithAnimation(photoView, R.anim.alpha_out, 250, View.GONE);

        finish();
        overridePendingTransition(0, R.anim.alpha_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back runs the same animated close and returns true, so the default back handling is
        // skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference after the screen is destroyed. A later launch that does not
        // set photos again then fails the check in onCreate.
        photos = null;
    }
}
