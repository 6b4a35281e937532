/*
 * Loads the URL from the "mainUrl" extra into a WebView, shows the page title in the header and
 * shows load progress in a bar. tel: links open the dialer, and every other link loads in the same
 * WebView. Partial progress sets the bar directly. At 100 the bar animates the rest of the way and
 * fades out. The back key steps through WebView history before it finishes the activity.
 */
package com.belderen.sdkx4b.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;

public class WebActivity extends BaseActivity {
    private TextView titleView;
    private WebView webView;

    /**
     * A single animator shared across loads; values and duration are set again each time a page
     * completes.
     */
    private ValueAnimator progressAnimator;
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        pageName = "liulanqi";
        initViews();
        setupWebView();
        setupListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressAnimator = new ValueAnimator();
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue is an Integer here because the values are always given through
                // setIntValues.
                progressBar.setProgress((int) animation.getAnimatedValue());
            }
        });
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages are always fetched from the network rather than the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(getIntent().getStringExtra("mainUrl"));

        //处理电话调用
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // ACTION_DIAL opens the dialer with the number filled in, without calling.
                // Returning true for every URL means the WebView never navigates on its own.
                if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    // 10 ms per remaining percent, clamped to 150–350 ms. At 80% this gives 200
                    // ms, at 95% 50 becomes 150, and at 40% 600 becomes 350.
                    int duration = (100 - progressBar.getProgress()) * 10;
                    if (duration < 150) duration = 150;
                    if (duration > 350) duration = 350;

                    progressAnimator.setDuration(duration);
                    progressAnimator.setIntValues(progressBar.getProgress(), 100);
                    progressAnimator.start();
                    // The fade uses the same duration, so the bar reaches full as it disappears
                    // and ends up GONE.
                    AppUtils.hideWithAnimation(progressBar, R.anim.alpha_out, duration, View.GONE);
                } else {
                    if(progressAnimator != null) {
                        // A new load after completion stops any running finish animation and fade,
                        // then shows the bar again at the reported value.
                        progressAnimator.cancel();
                    }
                    progressBar.clearAnimation();
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
                super.onReceivedTitle(view, title);
            }
        });
    }

    private void setupListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(WebActivity.this);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is acted on at key down. All other keys return false, so the WebView still
                // gets them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            AppUtils.finishWithAnim(WebActivity.this);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
