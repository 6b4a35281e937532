/*
 * A welcome pager of four image pages with a matching row of dots. onCreate decodes each image
 * into a bitmap kept in bitmaps, inflates the page views and adds one dot per page. The page
 * listener moves the selected dot and hides the dots on the last page. That page's "into" button
 * stores welcome version 11, then opens MainActivity if a token is stored and LoginActivity if
 * not. onDestroy recycles the decoded bitmaps.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 开机欢迎页
 *
 */
public class WelcomeActivity extends BaseActivity {
    private ViewPager pager;
    private LinearLayout pointGroup;
    /**
     * Indexed with pointViews: dot i belongs to page i.
     */
    private List<View> pageViews;
    private ImageView[] pointViews;
    /**
     * Kept only so that every decoded bitmap can be recycled in onDestroy.
     */
    private List<Bitmap> bitmaps;
    private ImageView lastImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        pageName = "huanying";

        pager = (ViewPager) findViewById(R.id.welcome_pager);
        pointGroup = (LinearLayout) findViewById(R.id.point_group);
        LayoutInflater inflater = getLayoutInflater();

        bitmaps = new ArrayList<>();
        pageViews = new ArrayList<>();
        // Inflated with no parent; the adapter attaches each view to the pager when its page is
        // instantiated.
        View view = inflater.inflate(R.layout.welcome_2, null);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.welcome_2);
        bitmaps.add(bitmap);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);
        pageViews.add(view);

        view = inflater.inflate(R.layout.welcome_3, null);
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.welcome_3);
        bitmaps.add(bitmap);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);
        pageViews.add(view);

        view = inflater.inflate(R.layout.welcome_4, null);
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.welcome_4);
        bitmaps.add(bitmap);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);
        pageViews.add(view);

        view = inflater.inflate(R.layout.welcome_5, null);
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.welcome_5);
        bitmaps.add(bitmap);
        lastImage = (ImageView) view.findViewById(R.id.image);
        lastImage.setImageBitmap(bitmap);

        view.findViewById(R.id.into).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 修改版本号
                Preferences.setWelcomeVersion(11);
                // TextUtils.isEmpty is true for both null and "", so a missing token leads to
                // login.
                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                }
                // Finishing keeps back navigation from returning here. The transition is set right
                // after startActivity and finish so it applies to this switch.
                finish();
                overridePendingTransition(R.anim.scale_alpha_activity_in, R.anim.scale_alpha_activity_out);
            }
        });
        // The last page is added only after its button is wired, making four pages in all.
        pageViews.add(view);


        // One dot per page, so four dots.
        pointViews = new ImageView[pageViews.size()];

        for (int i = 0; i < pointViews.length; i++) {
            ImageView point = new ImageView(this);

            // Each dot is 16 by 8 dp with 4 dp padding on each side. Dot 0 starts selected,
            // matching the pager's first page.
            point.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dp2px(16.0F), AppUtils.dp2px(8.0F)));
            point.setPadding(AppUtils.dp2px(4.0F), 0, AppUtils.dp2px(4.0F), 0);
            pointViews[i] = point;
            if (i == 0) {
                pointViews[i].setImageResource(R.drawable.welcome_point_selected);
            } else {
                pointViews[i].setImageResource(R.drawable.welcome_point);
            }
            pointGroup.addView(point);
        }
        // With four pages, every page is within a limit of 4 of any other, so pages stay attached
        // once created.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(new WelcomePagerAdapter());
        pager.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled only after the activity is destroyed, because the page ImageViews
        // draw from them until then; System.gc is just a request.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) bitmap.recycle();
        }
        System.gc();
    }

    /**
     * Serves the prebuilt views, and each item's key object is the view itself, so
     * isViewFromObject checks identity.
     */
    class WelcomePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }

        /**
         * Uses the View overload, which PagerAdapter's default ViewGroup version delegates to.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // position is used as the page index: its dot is marked selected and all others
            // unselected.
            for (int i = 0; i < pointViews.length; i++) {
                pointViews[position].setImageResource(R.drawable.welcome_point_selected);
                if (position != i) {
                    pointViews[i].setImageResource(R.drawable.welcome_point);
                }
            }

            // On the last page the dots fade over 200 ms to INVISIBLE, keeping their layout space,
            // and only if still visible so reselecting does not restart the fade. On other pages
            // setAnimation(null) drops any pending fade before the dots are shown.
            if (position == pageViews.size() - 1) {
                if (pointGroup.getVisibility() == View.VISIBLE) {
                    AppUtils.hideWithAnimation(pointGroup, R.anim.alpha_out, 200L, View.INVISIBLE);
                }
            } else {
                pointGroup.setAnimation(null);
                pointGroup.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Required by the interface; scrolling needs no handling here.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }
}
