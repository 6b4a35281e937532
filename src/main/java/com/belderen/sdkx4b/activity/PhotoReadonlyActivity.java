/*
 * Shows a single image loaded from a URL passed in the intent, optionally showing a smaller
 * version first. onCreate requires imgUrl, then loadImage decides whether to put the small image
 * up briefly before the large one, and both close paths use finishAfterTransition.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.AppUtils;

/**
 * 只能传入图片并进行查看的界面，仅需将imgUrl变量通过intent传入
 */
public class PhotoReadonlyActivity extends BaseActivity {

    private ImageView photoView, closeButton; // 照片, 关闭按钮
    private String smallImgUrl, imgUrl; // 小尺寸图片url, 大尺寸图片url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_readonly);
        pageName = "chakanzhaopianzhidu";

        smallImgUrl = getIntent().getStringExtra("imgUrlSmall");
        imgUrl = getIntent().getStringExtra("imgUrl");
        // Without imgUrl the activity closes before initViews runs; smallImgUrl is optional and
        // may be null.
        if (imgUrl == null) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finishAfterTransition();
            return;
        }

        initViews();
        loadImage();
        bindListeners();
    }

    /**
     * 初始化界面信息
     */
    private void initViews() {
        photoView = (ImageView) findViewById(R.id.photo);

        closeButton = (ImageView) findViewById(R.id.close);
    }

    /**
     * 加载图片，大图未缓存时先显示小图
     */
    private void loadImage() {
        // The small image goes first only when one was given and the loader has not cached the
        // large one. After 300 ms the large image is requested into the same view; otherwise the
        // large image is loaded straight away.
        if (smallImgUrl != null && !MyApp.getImageLoader().isCached(imgUrl, 0, 0)) {
            MyApp.loadImage(photoView, smallImgUrl, 0);
            photoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApp.loadImage(photoView, imgUrl, 0);
                }
            }, 300);
        } else {
            MyApp.loadImage(photoView, imgUrl, 0);
        }
    }

    /**
     * 绑定相应控件事件
     */
    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAfterTransition lets a return transition play, if one was set up, before
                // the activity closes.
                finishAfterTransition();
            }
        });
    }
}
