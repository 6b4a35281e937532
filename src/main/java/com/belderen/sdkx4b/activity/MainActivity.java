/*
 * Hosts the app's three-tab home screen: a ViewPager with the me, main and more fragments, a
 * slider that follows page scrolling, and the dialogs shown over them. Event-bus events arrive in
 * onEventMainThread, which updates the fragments, shows or dismisses dialogs and starts
 * HttpManager fetches, then in every branch but one passes the event on to handleEvent with a
 * handled flag. The static instance, receiveState and orderPromptEnabled are shared with other
 * code. onCreate sets instance and onDestroy clears it. Fragment references are filled in only
 * when the pager instantiates a page, so the handlers check them for null.
 */
package com.belderen.sdkx4b.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.broadcast.JPushReceiver;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.AcceptOrderDialog;
import com.belderen.sdkx4b.dialog.AlertDialog;
import com.belderen.sdkx4b.dialog.GuideDialog;
import com.belderen.sdkx4b.dialog.NeverNotifyDialog;
import com.belderen.sdkx4b.dialog.PayDialog;
import com.belderen.sdkx4b.model.CancelOrderModel;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.model.FinishPayOrderModel;
import com.belderen.sdkx4b.model.MainPageModel;
import com.belderen.sdkx4b.model.MyPageModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.tab.MainFragment;
import com.belderen.sdkx4b.tab.MeFragment;
import com.belderen.sdkx4b.tab.MoreFragment;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also serves as the click listener for the three tab views wired in bindClickListeners, mapping
 * each one to a pager page.
 */
public class MainActivity extends EventActivity implements View.OnClickListener {

    //点击开始接单,true-点击过,false-未点击
    public static boolean receiveState = false;
    //未完成订单提示,true-可显示,false-不显示
    public static boolean orderPromptEnabled = true;
    /**
     * Page 0 is the me fragment, 1 the main fragment and 2 the more fragment; the pager opens on
     * page 1.
     */
    private ViewPager viewPager;
    /**
     * Looked up by the same id, main, that bindClickListeners uses for the main tab. Its bounds
     * are therefore the main tab's bounds, which set the slider's step.
     */
    private FrameLayout mainLayout;
    private View slider;
    /**
     * Zero means not yet measured. It is computed on the first onPageScrolled call, once layout
     * has given the views their bounds.
     */
    private int sliderOffset;
    /**
     * These three are set in instantiateItem and stay null until the pager has created or restored
     * that page.
     */
    private MeFragment myPageFragment;
    private MainFragment mainPageFragment;
    private MoreFragment moreFragment;
    /**
     * Typed as EventActivity. It is non-null from onCreate until onDestroy, and both static
     * queries below read it.
     */
    private static EventActivity instance;
    /**
     * Makes the more-tab guide check run only on the first selection of page 2 in this activity
     * instance.
     */
    private boolean guideShowPending = true;

    /**
     * acceptOrderDialog, payDialog and unfinishOrderDialog are built once in initDialogs and
     * reused. The other two are rebuilt on each matching event.
     */
    private AcceptOrderDialog acceptOrderDialog;
    private PayDialog payDialog;
    private AlertDialog unfinishOrderDialog;
    private AlertDialog cancelOrderDialog;
    private AlertDialog finishPayDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageName = "zhuyemian";

        // Set first so that isActive reports true while the rest of setup runs.
        instance = this;
        // The flag is static, so it can outlive an earlier instance. It is reset here and restored
        // below only from saved state.
        receiveState = false;

        MyApp.eventBus.post(new BusEvent(1008, true));

        HttpManager.fetchNotices();

        // Must run before the saved-state block below, which posts to viewPager. It also has to
        // run before any event handler touches the pager.
        setupViewPager();

        initDefaults();
        initDialogs();

        bindClickListeners();

        // Up to two dialogs can open here at once: the guide prompt and the GPS prompt.
        showStartupDialogs();
        // receiveState was reset to false above. The saved flag restores receiving by clicking
        // start again, once the pager's first layout has made the main fragment.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("instanceStateReceiveState")) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (mainPageFragment != null) mainPageFragment.clickStartReceive();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getIntExtra returns 0 when the extra is missing, so 0 means this is not a pay request.
        int payOrderId = intent.getIntExtra("payOrderId", 0);
        if (payOrderId != 0) {
            // Switches to the main page without animation. The accept-order dialog is closed so it
            // does not stay under the pay dialog.
            viewPager.setCurrentItem(1, false);
            if (acceptOrderDialog != null) {
                acceptOrderDialog.dismiss();
            }
            ContentsModel contents = (ContentsModel) intent.getSerializableExtra("contents");
            // setOrder returns the PayDialog, which lets the show call chain onto it.
            payDialog.setOrder(payOrderId, contents).show();
        } else {
            boolean showMain = intent.getBooleanExtra("showMain", false);
            if (showMain == true) viewPager.setCurrentItem(1, false);

            boolean forcibleLogout = intent.getBooleanExtra("forcibleLogout", false);
            boolean logout = intent.getBooleanExtra("logout", false);
            // Both flags clear the stored preferences, open the login screen and finish this
            // activity. Only the forcible case passes its flag on to LoginActivity.
            if (forcibleLogout || logout) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                if (forcibleLogout) loginIntent.putExtra("forcibleLogout", true);
                Preferences.clear();
                startActivity(loginIntent);
                finish();
            }
        }
    }

    /**
     * True from onCreate until onDestroy, even while the task sits in the background after the
     * back key.
     */
    public static boolean isActive() {
        return instance != null;
    }

    /**
     * Also needs the isResumed field from EventActivity. It is therefore false while another
     * activity covers this one.
     */
    public static boolean isInForeground() {
        return instance != null && instance.isResumed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back to decide whether to click start-receive again after
        // recreation.
        outState.putBoolean("instanceStateReceiveState", receiveState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // TextUtils.isEmpty treats both null and an empty token as logged out, so nothing is
        // fetched without a token.
        if (!TextUtils.isEmpty(Preferences.getToken())) {
            HttpManager.fetchMainPage();
            HttpManager.fetchOrderList();
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        mainLayout = (FrameLayout) findViewById(R.id.main);
        slider = findViewById(R.id.slider);

        // With three pages, a limit of 2 keeps every page attached from any position. The fragment
        // references captured below therefore stay valid.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public int getCount() {
                // This count must match the positions handled in getItem and instantiateItem.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                // Stays null only for positions outside 0 to 2, which the count of 3 never asks
                // for.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new MeFragment();
                        break;
                    case 1:
                        fragment = new MainFragment();
                        break;
                    case 2:
                        fragment = new MoreFragment();
                        break;
                }
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super may return a fragment the FragmentManager restored after recreation
                // without calling getItem. Capturing the reference here keeps the fields pointing
                // at the fragments actually shown.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                switch (position) {
                    case 0:
                        myPageFragment = (MeFragment) fragment;
                        break;
                    case 1:
                        mainPageFragment = (MainFragment) fragment;
                        break;
                    case 2:
                        moreFragment = (MoreFragment) fragment;
                        break;
                }
                return fragment;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 滑块随页面滚动移动
                if (sliderOffset == 0) {
                    // This is the main tab's center minus the slider's center. A main view from 0
                    // to 1080 and a slider from 0 to 360 give (1080 + 0 - 360 - 0) / 2 = 360. An
                    // offset that is truly 0 is recomputed on every scroll.
                    sliderOffset = (mainLayout.getRight() + mainLayout.getLeft() - slider.getRight() - slider.getLeft()) / 2;
                }
                // The slider's x is the offset scaled by position + positionOffset. With an offset
                // of 360, position 1 and positionOffset 0.5 give x = 540.
                slider.setX((int) (sliderOffset * (position + positionOffset)));
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        if (!TextUtils.isEmpty(Preferences.getToken())) {
                            HttpManager.fetchOrderList();
                        }
                        break;
                    case 1:
                        if (!TextUtils.isEmpty(Preferences.getToken())) {
                            HttpManager.fetchMainPage();
                        }
                        break;
                    case 2:
                        if (guideShowPending) {
                            guideShowPending = false;

                            // The first guide's see button opens the second guide, which has no
                            // further see action. Whether the first guide shows is up to the
                            // stored preference.
                            if (Preferences.isNeedShowMore1Guide()) {
                                new GuideDialog(MainActivity.this)
                                        .setLayout(R.layout.dialog_guide_more_1)
                                        .setOnSeeClickListener(new ThrottledClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                new GuideDialog(MainActivity.this)
                                                        .setLayout(R.layout.dialog_guide_more_2)
                                                        .setOnSeeClickListener(null)
                                                        .show();
                                            }
                                        }).show();
                            }
                        }
                        break;
                }
            }
        });

        // Opens on the main page without animation.
        viewPager.setCurrentItem(1, false);
    }

    private void initDefaults() {
    }

    private void initDialogs() {
        // The unfinished-order prompt's positive button opens OrderActivity and its negative
        // button has no listener. onEventMainThread reuses this one instance and checks whether it
        // is showing.
        acceptOrderDialog = new AcceptOrderDialog(this).create();
        unfinishOrderDialog = AppUtils.createDialog(this, R.string.main_has_order_unfinish,
                R.string.main_has_order_unfinish_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.startActivity(MainActivity.this, OrderActivity.class);
                    }
                }, R.string.main_has_order_unfinish_not_in, null, false);
        payDialog = new PayDialog(this).build();
    }

    private void bindClickListeners() {
        findViewById(R.id.me).setOnClickListener(this);
        findViewById(R.id.main).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping a tab scrolls the pager with animation. That scroll drives onPageScrolled, which
        // moves the slider, and onPageSelected, which refreshes data.
        switch (v.getId()) {
            case R.id.me:
                viewPager.setCurrentItem(0, true);
                break;

            case R.id.main:
                viewPager.setCurrentItem(1, true);
                break;

            case R.id.more:
                viewPager.setCurrentItem(2, true);
                break;
        }
    }

    /**
     * 启动对话框
     */
    private void showStartupDialogs() {
        // The guide prompt is turned off for good either by choosing to read the guide or by
        // confirming with the never-notify box checked.
        if (!Preferences.isNeverShowGuideDialog()) {
            AppUtils.createDialogWithCallback(this, R.string.main_dialog_guide_msg,
                    R.string.main_dialog_guide_pos, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent webviewIntent = new Intent(MainActivity.this, WebActivity.class);
                            webviewIntent.putExtra("mainUrl", "http://imgcdn.example/outRepair/static/guidelines/guide.html");
                            AppUtils.startActivity(MainActivity.this, webviewIntent);
                            Preferences.setNeverShowGuideDialog(true);
                        }
                    }, R.string.alertdialog_neg, null, false,
                    new NeverNotifyDialog.CheckedConfirmListener() {
                        @Override
                        public void onConfirm(boolean checked) {
                            if (checked) {
                                Preferences.setNeverShowGuideDialog(true);
                            }
                        }
                    }).show();
        }

        // Shown only while GPS is off and not suppressed. Opening the settings does not suppress
        // it; only the checked never-notify confirmation does.
        if (!Preferences.isNeverShowGpsDialog() && AppUtils.isGpsDisabled()) {
            AppUtils.createDialogWithCallback(this, R.string.main_dialog_gps_msg,
                    R.string.main_dialog_gps_pos, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }, R.string.alertdialog_neg, null, false,
                    new NeverNotifyDialog.CheckedConfirmListener() {
                        @Override
                        public void onConfirm(boolean checked) {
                            if (checked) {
                                Preferences.setNeverShowGpsDialog(true);
                            }
                        }
                    }).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The balance is fetched on the way out, but only while a token is stored.
        if (!TextUtils.isEmpty(Preferences.getToken())) {
            HttpManager.fetchBalance();
        }

        // Reset because the static flag would otherwise carry the receiving state into a later
        // instance.
        receiveState = false;
        // Clearing the static instance makes isActive and isInForeground return false after
        // destruction.
        instance = null;
    }

    @Override
    public void onEventMainThread(final BusEvent event) {
        // Defaults to true. Branches that set it false pass false to handleEvent at the end.
        boolean handled = true;

        switch (event.getCode()) {
            case 27:
                // Cases 27 and 30 act only when the state actually changes, so the fragment is
                // redrawn on transitions alone. Case 30 still cancels notifications 2 and 3 every
                // time.
                if (!receiveState) {
                    if (mainPageFragment != null) mainPageFragment.showReceiving();
                    receiveState = true;
                }
                break;

            case 30:
                if (receiveState) {
                    receiveState = false;
                    if (mainPageFragment != null) mainPageFragment.showStopped();
                }
                JPushReceiver.cancelNotification(this, 2);
                JPushReceiver.cancelNotification(this, 3);
                break;

            case 28:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;

            case 51:
                handled = false;
                // Cases 51, 49 and 95 all close the pay dialog. Only 51 also refreshes the main
                // page.
                payDialog.getDialog().dismiss();
                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                }
                break;
            case 49:
            case 95:
                handled = false;
                payDialog.getDialog().dismiss();
                break;

            case 25:
                // The model goes to the main fragment if it exists. The prompt then opens only
                // when prompting is enabled and neither the prompt nor the pay dialog is already
                // showing.
                final MainPageModel mainPageModel = (MainPageModel) event.getData();
                if (mainPageFragment != null) {
                    mainPageFragment.setPageModel(mainPageModel);
                }
                //若有未完成订单,弹窗提示
                if (mainPageModel.isHasOrderUnfinish()) {
                    if (orderPromptEnabled == true &&
                            unfinishOrderDialog.getDialog().isShowing() == false &&
                            payDialog.getDialog().isShowing() == false) {
                        unfinishOrderDialog.show();
                        // Nothing in this class sets the flag back to true, so the prompt appears
                        // at most once until other code re-enables it.
                        MainActivity.orderPromptEnabled = false;
                    } else {
                        // This early return ends with the same handleEvent call, with false, that
                        // the path through the break reaches.
                        handleEvent(event, false);
                        return;
                    }
                } else {
                    //关闭提示框
                    unfinishOrderDialog.getDialog().dismiss();
                }
                handled = false;
                break;

            case 26:
                AppUtils.showToast((String) event.getData(), Gravity.CENTER);
                handled = false;
                break;

            case 53:
                // Both branches end by calling handleEvent with false; the early return only skips
                // the later call.
                final MyPageModel myPageModel = (MyPageModel) event.getData();
                if (myPageFragment != null) {
                    myPageFragment.setModel(myPageModel);
                    handled = false;
                } else {
                    handleEvent(event, false);
                    return;
                }
                break;

            case 54:
                AppUtils.showToast((String) event.getData(), Gravity.CENTER);
                handled = false;
                break;

            case 81:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;

            case 29:
                AppUtils.showDialog(this, R.string.main_get_order_list_not_allowed, R.string.alertdialog_pos, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.startActivity(MainActivity.this, OrderActivity.class);
                    }
                }, -1, null, false);
                break;

            case 31:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;

            case 80:
                OrderActivity.openOrder(this, (OrderModel) event.getData());
                break;

            case 113:
                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                }
                break;

            case 143:
                // 微信登录验证成功
                AppUtils.showDialog(this, "微信登录验证成功", AppUtils.getString(R.string.alertdialog_pos), null, null, null, false);
                break;

            case 144:
                // 微信登录验证失败
                AppUtils.showDialog(this, "微信登录验证失败", AppUtils.getString(R.string.alertdialog_pos), null, null, null, false);
                break;

            case 1009:
                // The cast unboxes the event data, so the data must be an Integer. Any other type
                // throws ClassCastException.
                HttpManager.fetchOrderDetailPoint((int) event.getData());
                handled = false;
                break;

            case 1011:
                // The event is captured as final so the positive button can fetch that order's
                // detail later, after showing the loading indicator.
                AppUtils.showDialog(this, R.string.main_order_remind, R.string.main_order_remind_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        HttpManager.fetchOrderDetailPoint((int) event.getData());
                    }
                }, R.string.main_order_remind_not_in, null, false);
                handled = false;
                break;

            case 1016:
                handled = false;
                // Offers to open the dispatched order's detail, and refreshes the main page right
                // away if logged in.
                AppUtils.showDialog(this, R.string.main_order_dispatch, R.string.main_order_dispatch_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        HttpManager.fetchOrderDetailPoint((int) event.getData());
                    }
                }, R.string.main_order_dispatch_not_in, null, false);

                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                }
                break;

            case 1017:
                handled = false;
                HttpManager.fetchOrderDetailPoint((int) event.getData());
                break;

            case 1018:
                handled = false;
                if (mainPageFragment != null) mainPageFragment.showNetworkError();
                break;

            case 1019:
                handled = false;
                if (mainPageFragment != null) mainPageFragment.hideNetworkError();
                break;

            case 1022:
                handled = false;
                AppUtils.showDialog(this, R.string.remove_order_dispatch, R.string.alertdialog_pos, null, -1, null, false);
                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                }
                break;

            case 1006:
                handled = false;
                CancelOrderModel cancelOrder = (CancelOrderModel) event.getData();
                // The spans are set before the result is inserted at index 0. Exclusive span
                // starts do not grow over text inserted at their start, so the result stays
                // unstyled. For a result "Cancelled", the 15dp gray style covers index 9 to the
                // end: the blank lines and the reason.
                SpannableStringBuilder dialogContent = new SpannableStringBuilder("\n\n" +
                        AppUtils.formatString(R.string.cancel_order_reason, cancelOrder.getCancelReason()));
                dialogContent.setSpan(new AbsoluteSizeSpan(15, true), 0, dialogContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialogContent.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_gray))), 0, dialogContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dialogContent.insert(0, cancelOrder.getResult());
                // Replaces any earlier cancel dialog reference. Case 1012 closes only the most
                // recent one.
                cancelOrderDialog = AppUtils.createDialog(this, dialogContent, AppUtils.getString(R.string.alertdialog_see_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, OrderDetailActivity.class);
                        intent.putExtra("orderId", cancelOrder.getOrderId());
                        startActivity(intent);
                    }
                }, AppUtils.getString(R.string.alertdialog_got_it), null, false);

                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                }
                break;

            case 1012:
                handled = false;
                if (cancelOrderDialog != null) {
                    cancelOrderDialog.getDialog().dismiss();
                }
                break;

            case 1007:
                handled = false;
                FinishPayOrderModel finishPayOrder = (FinishPayOrderModel) event.getData();
                // 关闭正在支付的弹窗
                if (payDialog.orderId == finishPayOrder.getOrderId()) payDialog.getDialog().dismiss();
                // 关闭完成支付的弹窗
                if (finishPayDialog != null && finishPayDialog.getDialog().isShowing()) {
                    finishPayDialog.getDialog().dismiss();
                }

                // 金额高亮
                Spannable dialogContentSpannable = new SpannableString(finishPayOrder.getResult());
                // Only the first amount with exactly two decimals is colored. In "Paid 12.50 now",
                // the match "12.50" starts at 5, so the span covers 5 to 10. With no match, the
                // text stays plain.
                Pattern p = Pattern.compile("\\d+\\.\\d{2}");
                Matcher m = p.matcher(finishPayOrder.getResult());
                if (m.find()) {
                    String group = m.group(0);
                    int start = m.start(0);
                    dialogContentSpannable.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_orange))),
                            start, start + group.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Rebuilt for each finished payment after any earlier one is closed. Its see
                // button opens the order detail for that order id.
                finishPayDialog = AppUtils.createDialog(this, dialogContentSpannable,
                        AppUtils.getString(R.string.alertdialog_see_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, OrderDetailActivity.class);
                                intent.putExtra("orderId", finishPayOrder.getOrderId());
                                startActivity(intent);
                            }
                        }, AppUtils.getString(R.string.alertdialog_got_it), null, false);

                if (!TextUtils.isEmpty(Preferences.getToken())) {
                    HttpManager.fetchMainPage();
                    HttpManager.fetchOrderList();
                }
                break;

            case 1025:
                // 微信授权结果
                SendAuth.Resp resp = (SendAuth.Resp) event.getData();
                // errCode 0 is the WeChat SDK's success code. The returned auth code is sent to
                // the server with a loading indicator shown.
                if (resp.errCode == 0) {
                    showLoading();
                    HttpManager.verifyCode(resp.code);
                } else {
                    AppUtils.showToast("微信登录失败", Gravity.CENTER);
                }
                handled = false;
                break;

            case 16:
                // 强制退出
                if (!isFinishing()) {
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.putExtra("forcibleLogout", true);
                    startActivity(intent);
                    break;
                }
                // Reached only when the activity is already finishing. It is the one path that
                // returns without calling handleEvent.
                return;

            default:
                handled = false;
                break;
        }

        handleEvent(event, handled);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing the activity. The
            // instance and the receiving state therefore stay alive, and returning true consumes
            // the key.
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
