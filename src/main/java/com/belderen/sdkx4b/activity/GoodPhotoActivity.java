/*
 * Shows one photo that was handed over as a sticky ShootGoodActivity.GoodPhoto on MyApp.eventBus,
 * with a delete button and a close button. The launcher must post the sticky holder and pass a
 * deleteIndex extra; if either is missing, or the holder has no photo, the screen shows a failure
 * toast and closes. Delete returns the index to the caller, and close just plays the exit
 * transition.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;

public class GoodPhotoActivity extends BaseActivity {

    private int deleteIndex;
    private ShootGoodActivity.GoodPhoto photoHolder;

    private ImageView photoView;
    private View deleteButton;
    private ImageView closeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_photo);
        pageName = "chakanshangpinzhaopian";

        // -1 means the extra is missing and makes the screen abort.
        deleteIndex = getIntent().getIntExtra("deleteIndex", -1);
        MyApp.eventBus.registerSticky(GoodPhotoActivity.this);
        photoHolder = MyApp.eventBus.getStickyEvent(ShootGoodActivity.GoodPhoto.class);
        if (deleteIndex == -1 || photoHolder == null || photoHolder.photo == null) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finishAfterTransition();
        } else {
            // removeStickyEvent is called only with a holder that has a photo.
            MyApp.eventBus.removeStickyEvent(photoHolder);
            initViews();

            showPhoto();
            setupListeners();
        }
    }

    private void initViews() {
        photoView = (ImageView) findViewById(R.id.photo);
        deleteButton = findViewById(R.id.delete);
        closeButton = (ImageView) findViewById(R.id.close);
    }

    private void showPhoto() {
        photoView.setImageBitmap(photoHolder.photo);
    }

    private void setupListeners() {
        deleteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent data = new Intent();
                data.putExtra("deleteIndex", deleteIndex);
                // Result code 1 with the launch index tells the caller which photo to remove;
                // finishing with no animation skips the shared exit transition.
                setResult(1, data);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns no result data and plays the exit transition.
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

        // Mirrors the registerSticky call in onCreate, which is made on every launch, including one
        // that aborts.
        MyApp.eventBus.unregister(GoodPhotoActivity.this);
    }

}
