/*
 * Acts as the launch screen. Unless MainActivity is already active, it starts the location
 * service, requests the channel config in onStart, and uses the returned version data either to
 * enter the app or to offer an update. A newer APK already in the external apk folder is reused if
 * its package name and signatures match the installed app; otherwise it is downloaded with
 * DownloadManager. Progress is read by a FileObserver on the folder or by a 200 ms timer and sent
 * to the handler as message 1. At full size, message 2 checks the file and launches the installer.
 * If MainActivity is active, the activity only forwards push extras and finishes.
 */
package com.belderen.sdkx4b.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.ErrorMessages;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.core.ServerConfig;
import com.belderen.sdkx4b.dialog.DownloadProgressDialog;
import com.belderen.sdkx4b.dialog.VersionDialog;
import com.belderen.sdkx4b.model.VersionModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * app启动页
 */
public class LoadingActivity extends EventActivity {
    /**
     * Target path of the update APK, set when version data arrives. It is read by the handler, the
     * install buttons and the progress watchers.
     */
    private File apkFile;
    /**
     * Id returned by enqueue. A value of 0 means onDestroy has nothing to remove, and message 2
     * resets it to 0 once the file has been handled.
     */
    private long downloadId;
    private FileObserver apkObserver;
    /**
     * The current download; the progress watchers, made once, read it on each report.
     */
    private DownloadManager.Query downloadQuery;
    /**
     * Total bytes reported by DownloadManager. It is 0 until the first report, which only stores
     * the size and sends no progress.
     */
    private int apkTotalSize;
    private CountDownTimer progressTimer;
    private VersionDialog updateDialog;
    /**
     * initHandler replaces this with the message-handling Handler in onCreate; the plain one stays
     * only when the activity just forwards a push.
     */
    private Handler handler = new Handler();
    private DownloadProgressDialog downloadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also used as the log tag in this class.
        pageName = "qidong";
        // The main screen already exists, so this launch only forwards the push extras and closes.
        if (MainActivity.isActive()) {
            Log.d(pageName, "create only for dispatch");
            handlePush();
            finish();
        } else {
            if (Preferences.isApplyDevelopmentServer()) {
                ServerConfig.setBaseUrl(ServerConfig.DEVELOPMENT_URL);
                AppUtils.showCenterToast(R.string.test_switch_server_success_development);
            }
            // The service and handler are set up only on a real launch, not on the forwarding
            // path.
            startService(new Intent(this, UpdateLatLongService.class));
            initHandler();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped on the forwarding path because onCreate has already called finish.
        if (!MainActivity.isActive()) {
            HttpManager.fetchChannelConfig();
        }
    }

    /**
     * Navigation waits 100 ms, while Preferences.load and the temp sound folder cleanup run
     * straight away in this call.
     */
    private void enterApp() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Preferences.getWelcomeVersion() != 11) { //第一次进入，欢迎界面
                    startActivity(new Intent(LoadingActivity.this, WelcomeActivity.class));
                    finish();
                    overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                } else {//非第一次进入
                    // A saved token goes to MainActivity; an empty or missing one goes to
                    // LoginActivity.
                    if (!TextUtils.isEmpty(Preferences.getToken())) {
                        startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
                    }
                    // Push forwarding runs 1000 ms after the next screen starts, still reading
                    // this activity's launch intent even though finish is called right after.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handlePush();
                        }
                    }, 1000);

                    finish();
                    overridePendingTransition(R.anim.scale_alpha_activity_in, R.anim.scale_alpha_activity_out);
                }
            }
        }, 100);

        // 加载配置
        Preferences.load();

        AppUtils.deleteRecursively(new File(AppConfig.tempSoundDir));
    }

    /**
     * Types 2 and 3 open OrderDetailActivity with every extra of the launch intent. Type 8 posts
     * bus code 1017 with orderId, or -1 if that is absent. Any other type, or a missing pushType,
     * does nothing.
     */
    private void handlePush() {
        // 处理Push
        int pushType = getIntent().getIntExtra("pushType", -1);
        if (pushType != -1) {
            switch (pushType) {
                case 2:
                case 3: {
                    Intent intent = new Intent(this, OrderDetailActivity.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    break;
                }

                case 8: {
                    MyApp.eventBus.post(new BusEvent(1017, getIntent().getIntExtra("orderId", -1)));
                    break;
                }

            }
        }
    }

    /**
     * Message 1 updates the progress dialog; message 2 checks and installs the downloaded file.
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: {
                        // Fraction of arg1 over apkTotalSize; for example, 5,000,000 of 10,000,000
                        // bytes gives 0.5.
                        float progress = msg.arg1 / (float) apkTotalSize;
                        downloadDialog.setProgress(progress);
                        // Only an exact match with the total counts as complete. Message 2 is
                        // cleared and re-armed 500 ms out, so repeated final reports lead to a
                        // single install step.
                        if (msg.arg1 == apkTotalSize) {
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 500);
                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // The file is handed to the installer only if its package name and
                        // signatures match this app; otherwise it is deleted.
                        if (isSignedLikeThisApp(apkFile)) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            startActivity(installIntent);
                        } else if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        downloadId = 0;

                        // After 8 s the progress dialog closes and the channel config is requested
                        // again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.getDialog().dismiss();
                                HttpManager.fetchChannelConfig();
                            }
                        }, 8000);
                        break;
                    }
                }
            }
        };
    }


    @Override
    public void onEventMainThread(BusEvent event) {
        boolean handled = true;
        switch (event.getCode()) {

            // Network failure: the dialog button retries fetchChannelConfig. If the development
            // server was in use, the base URL is set to a fixed value and the preference is
            // cleared, so the retry and later launches use it.
            case -1: {
                AppUtils.showDialog(LoadingActivity.this, AppUtils.formatString(R.string.app_version_net_error,
                        ErrorMessages.getErrorMessage(event.getData())), AppUtils.getString(R.string.app_version_net_again),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HttpManager.fetchChannelConfig();
                            }
                        }, null, null, false);
                if (Preferences.isApplyDevelopmentServer()) {
                    ServerConfig.setBaseUrl("http://203.0.113.10:8082");
                    Preferences.setApplyDevelopmentServer(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showCenterToast(R.string.test_switch_server_success_production);
                        }
                    }, 20);
                }

                break;
            }
            // Version data: latestVersion decides whether an update is offered, and newVersion
            // decides whether it may be skipped.
            case 78: {
                String version = AppUtils.getVersionName(this);
                VersionModel resultModel = (VersionModel) event.getData();
                String newVersion = resultModel.getVersion();
                final String latestVersion = resultModel.getLatestVersion();
                final Uri downloadUri = Uri.parse(resultModel.getLatestUrl());

                // Falls back to a fixed version string when the installed version name is
                // unavailable.
                if (version == null) {
                    version = "3.0.1";
                }

                // Versions are compared part by part as numbers (3.10 is after 3.9); equal or
                // greater than latestVersion enters the app.
                if (compareVersions(version, latestVersion) >= 0) {
                    enterApp();
                } else {

                    // While a download's progress dialog is showing, new version data is ignored,
                    // so a second download never starts over it.
                    if (downloadDialog != null && downloadDialog.getDialog().isShowing()) {
                        break;
                    }

                    String apkName;
                    // A last URL path segment containing .apk is used as the file name; for
                    // example, a path ending in app.apk gives app.apk. Otherwise the name is built
                    // from latestVersion.
                    List<String> paths = downloadUri.getPathSegments();
                    if (paths.size() > 0 && paths.get(paths.size() - 1).contains(".apk")) {
                        apkName = paths.get(paths.size() - 1);
                    } else {
                        apkName = "sdkx4b_v" + latestVersion + ".apk";
                    }
                    final String fileNameCopy = apkName;

                    apkFile = new File(AppConfig.externalDir + "/sdkx4b/apk/" + fileNameCopy);
                    int rightStringId = R.string.app_version_install;
                    int leftStringId = R.string.app_version_install_no;
                    ThrottledClickListener rightButtonListener = null;
                    // The thrown exception only sends a missing or mismatched file into the
                    // download branch below.
                    try {
                        if (!apkFile.exists() || !isSignedLikeThisApp(apkFile)) {
                            throw new Exception();
                        } else {
                            Log.d(pageName, "完整的apk, 准备安装");
                            // Install button for a matching file already on disk; it checks the
                            // file again on each click before launching the installer.
                            rightButtonListener = new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    if (!isSignedLikeThisApp(apkFile)) {
                                        return;
                                    }
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                    startActivity(installIntent);
                                }
                            };
                        }
                    } catch (Exception e) {
                        Log.d(pageName, "不存在或不完整的apk，删除后重新下载");
                        // A mismatched file is removed so the download can write to the same path.
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }

                        File apkFolder = new File(AppConfig.externalDir + "/sdkx4b/apk/");
                        if (!apkFolder.exists()) {
                            apkFolder.mkdirs();
                        }

                        rightStringId = R.string.app_version_update;
                        leftStringId = R.string.app_version_update_no;
                        rightButtonListener = new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                // The download goes straight to apkFile, with the system
                                // notification hidden.
                                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                request.setDestinationUri(Uri.fromFile(apkFile));
                                request.setMimeType("application/vnd.android.package-archive");
                                request.setTitle(AppUtils.getString(R.string.app_name) + "v" + latestVersion);
                                request.setDescription("正在下载");

                                final DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                downloadId = systemService.enqueue(request);

                                downloadQuery = new DownloadManager.Query().setFilterById(downloadId);
                                // Reset to 0 so the first report of this download only fetches the
                                // total size.
                                apkTotalSize = 0;
                                downloadDialog = new DownloadProgressDialog(LoadingActivity.this).build().setMessage(AppUtils.getString(R.string.dialog_download_msg))
                                        .setCancelable(false);
                                downloadDialog.show();

                                // API levels 17 to 22 watch the apk folder for writes; all other
                                // levels poll DownloadManager every 200 ms.
                                if (Build.VERSION.SDK_INT > 16 && Build.VERSION.SDK_INT < 23) {
                                    // The observer is created once and reused for later downloads
                                    // through downloadQuery.
                                    if (apkObserver == null) {
                                        apkObserver = new FileObserver(AppConfig.externalDir + "/sdkx4b/apk/") {
                                            @Override
                                            public void onEvent(int event, String path) {
                                                switch (event) {
                                                    case FileObserver.MODIFY:
                                                    case FileObserver.CLOSE_WRITE: {
                                                        Cursor cursor = systemService.query(downloadQuery);
                                                        if (cursor != null && cursor.moveToFirst()) {
                                                            if (apkTotalSize <= 0) {
                                                                apkTotalSize = cursor.getInt(cursor
                                                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                                            } else {
                                                                Message message = Message.obtain();
                                                                message.what = 1;
                                                                int apkFileLength = (int) apkFile.length();
                                                                // Once the file on disk reaches the total and the
                                                                // event is not the final close, the downloaded-bytes
                                                                // count is reported instead of the file length;
                                                                // otherwise the file length is sent.
                                                                if (apkFileLength >= apkTotalSize && event != FileObserver.CLOSE_WRITE) {
                                                                    message.arg1 = cursor.getInt(cursor
                                                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                                                } else {
                                                                    message.arg1 = apkFileLength;
                                                                }
                                                                handler.sendMessage(message);
                                                            }
                                                        }
                                                        if (cursor != null) {
                                                            cursor.close();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        };
                                    }
                                    apkObserver.startWatching();
                                } else {
                                    if (progressTimer == null) {
                                        // Created once: 600000 ms at 200 ms ticks allows up to
                                        // 3000 polls, and onFinish does nothing.
                                        progressTimer = new CountDownTimer(600000, 200) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                Cursor cursor = systemService.query(downloadQuery);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    if (apkTotalSize <= 0) {
                                                        apkTotalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                                    } else {
                                                        Message message = Message.obtain();
                                                        message.what = 1;

                                                        int apkFileLength = (int) apkFile.length();
                                                        int dSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                                        Log.d(pageName, apkFileLength + " " + dSoFar + " " + apkTotalSize);
                                                        // The file length is used only when it is below the
                                                        // total but ahead of the reported count. For
                                                        // example, file 4 MB, count 3 MB and total 10 MB
                                                        // reports 4 MB; otherwise the count is sent.
                                                        if (apkFileLength < apkTotalSize && apkFileLength > dSoFar) {
                                                            message.arg1 = apkFileLength;
                                                        } else {
                                                            message.arg1 = dSoFar;
                                                        }
                                                        handler.sendMessage(message);
                                                    }
                                                }
                                                if (cursor != null) {
                                                    cursor.close();
                                                }
                                            }

                                            @Override
                                            public void onFinish() {

                                            }
                                        };
                                    }
                                    progressTimer.start();
                                }

                            }
                        };
                    }
                    // Built once and reused; both buttons are set again on every version result,
                    // and a null negative label hides the skip button.
                    if (updateDialog == null) {
                        updateDialog = new VersionDialog(this).build().setCancelable(false);
                        updateDialog.setMessage(AppUtils.getString(R.string.app_version_new)).setContent(AppUtils.getString(R.string.app_version_new_tip));
                    }

                    // 低于最低要求版本时不显示取消按钮，强制更新
                    updateDialog
                            .setNegativeButton(
                                    compareVersions(version, newVersion) < 0 ? null : AppUtils.getString(leftStringId),
                                    new ThrottledClickListener() {
                                        @Override
                                        public void onThrottledClick(View v) {
                                            enterApp();
                                        }
                                    })
                            .setPositiveButton(AppUtils.getString(rightStringId), rightButtonListener).show();
                }
                break;
            }

            // Another failure code: the message is shown and its only button finishes this screen.
            case 79: {
                AppUtils.showDialog(LoadingActivity.this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_pos), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, null, false);
                break;
            }
            default:
                handled = false;
                break;
        }

        // handled tells handleEvent whether one of the codes above took the event.
        handleEvent(event, handled);

    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // Example: 3.9 against 3.10 compares 3 with 3, then 9 with 10, and returns a negative
        // result; 3.1 against 3.1.0 returns 0. A part that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * True only when the archive parses, has signatures, declares this app's package name, and its
     * signature set equals the installed app's set; the comparison ignores order and duplicates.
     */
    private boolean isSignedLikeThisApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            Signature[] own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return own != null && new HashSet<>(Arrays.asList(own)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A non-zero id means the download was not handled by message 2, and remove cancels it and
        // deletes its file through DownloadManager.
        if (downloadId != 0) {
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).remove(downloadId);
        }
        // The watchers hold references to this activity's fields and handler, so both are stopped
        // here.
        if (apkObserver != null) {
            apkObserver.stopWatching();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean receiveEvent;
        // Back asks to move the task to the background instead of finishing, so a pending
        // navigation or download is not closed by this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            receiveEvent = true;
            moveTaskToBack(false);
        } else {
            receiveEvent = super.onKeyDown(keyCode, event);
        }
        return receiveEvent;
    }
}
