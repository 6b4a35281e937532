/*
 * Displays an image either from a sticky Bitmap on MyApp.eventBus or, when none is posted, from
 * the imgUrl extra. The caller must pass a deleteIndex extra. Delete sends that index back with
 * result code 1 so the caller can remove the matching image, while close only plays the exit
 * transition. A missing index, or a missing bitmap and URL, makes the screen show a failure toast
 * and close.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;

/**
 * Shows an image from a Bitmap obtained through MyApp.eventBus or from an imgUrl extra, with
 * delete and close.
 */
public class ImgActivity extends BaseActivity {

    private int deleteIndex;
    private Bitmap bitmap;
    private String imgUrl;

    private ImageView photoView;
    private View deleteButton;
    private ImageView closeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);

        deleteIndex = getIntent().getIntExtra("deleteIndex", -1);
        MyApp.eventBus.registerSticky(ImgActivity.this);
        bitmap = MyApp.eventBus.getStickyEvent(Bitmap.class);
        imgUrl = getIntent().getStringExtra("imgUrl");
        // When both a bitmap and a URL are given, the bitmap is shown and the URL is ignored.
        if (deleteIndex == -1 || (bitmap == null && imgUrl == null)) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finishAfterTransition();
        } else {
            // removeStickyEvent is called only when a bitmap was obtained.
            if (bitmap != null) {
                MyApp.eventBus.removeStickyEvent(bitmap);
            }
            initViews();

            showImage();
            setupListeners();
        }
    }

    private void initViews() {
        photoView = (ImageView) findViewById(R.id.photo);
        deleteButton = findViewById(R.id.delete);
        closeButton = (ImageView) findViewById(R.id.close);
    }

    private void showImage() {
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        } else {
            // Reached only when no bitmap was posted.
            MyApp.loadImage(photoView, imgUrl, 0);
        }
    }

    private void setupListeners() {
        deleteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent data = new Intent();
                data.putExtra("deleteIndex", deleteIndex);
                // Result code 1 plus the index from the launch intent; no exit animation plays.
                setResult(1, data);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAfterTransition();
            }
        });

    }

    /**
     * Ignores any BusEvent delivered while the activity is registered.
     */
    public void onEventMainThread(BusEvent busEvent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors the registerSticky call in onCreate, including on the aborting path.
        MyApp.eventBus.unregister(ImgActivity.this);
    }

}
