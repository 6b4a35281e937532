/*
 * A three-step registration screen. Step one takes a phone number, SMS code, password and
 * agreement tick and registers the account. Step two gathers a head photo, name, experience,
 * region, ID number and ID photo and submits them with the token. Step three lists audit progress.
 * The starting step comes from the "state" intent extra, and onEventMainThread moves the screen
 * forward on bus event codes 9 and 14. Photos go from the camera or album through
 * ClipImageActivity into one shared temp file, then get decoded into bitmaps and Base64 strings.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.adapter.ScheduleAdapter;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.cropImage.ClipImageActivity;
import com.belderen.sdkx4b.dialog.ActionSheetDialog;
import com.belderen.sdkx4b.model.MechanicModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.CircleImageView;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;

/**
 * Extends EventActivity, so bus events reach onEventMainThread below, and every event is then
 * passed to handleEvent with a flag saying whether this screen used it.
 */
public class RegisterActivity extends EventActivity {

    private ScrollView scrollView;
    private View backButton;
    private View firstCircle;
    private View firstTick;
    private View secondCircleAlpha;
    private View secondCircle;
    private View secondTick;
    private View thirdCircleAlpha;
    private View thirdCircle;

    private TextView titleView;
    private TextView tipView;

    private LinearLayout firstStep;
    private EditText phoneEdit;
    private FrameTextView identifyButton;
    private EditText identifyCodeEdit;
    private EditText passwordEdit;
    private ImageView selectImage;
    private TextView agreementView;
    private FrameTextView firstNextButton;

    private LinearLayout secondStep;
    private CircleImageView headImage;
    private EditText nameEdit;
    private TextView experienceView;
    private TextView cityView;
    private EditText cardCodeEdit;
    private ImageView identificationImage;
    private FrameTextView secondNextButton;

    private LinearLayout thirdStep;
    private ListView scheduleList;

    private FrameLayout uploadHeadLayout;
    private FrameLayout chooseExperienceLayout;
    private FrameLayout chooseCityLayout;
    private FrameLayout uploadIdentificationLayout;

    private CountDownTimer countDownTimer;

    /**
     * 第二步上传的头像数据
     */
    private String headImageData;

    /**
     * 第二步上传的鉴证图片数据
     */
    private String identificationImageData;

    /**
     * 拍照上传图片的文件
     */
    private Uri imageUri;

    /**
     * Comes from the "token" extra, is replaced by the MechanicModel token on event 9, and is sent
     * with submitMechanicInfo and fetchMechanicInfo.
     */
    private String token;

    /**
     * -1：第一步
     * 0：第一步已经完成，进行第二步
     * 大于0：第三步
     */
    private int step;

    /**
     * Display names copied from the region chooser activities' static fields on event 1010 and
     * joined for cityView.
     */
    private String province;
    private String city;
    private String district;

    /**
     * Region ids copied on event 1010 and sent with submitMechanicInfo; they keep their old values
     * until that event arrives.
     */
    private long provinceId;
    private long cityId;
    private long districtId;

    /**
     * Set from ChooseExperienceActivity on event 1014 and sent with submitMechanicInfo.
     */
    private long experienceId;

    /**
     * Kept so the previous bitmap can be recycled before a new crop is decoded, and again in
     * onDestroy.
     */
    private Bitmap identificationBitmap;
    private Bitmap headBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        pageName = "zhuce";

        // initViews must run first, because initTimer and bindListeners use the views it looks up.
        initViews();
        initTimer();
        bindListeners();

        // May be null when the screen starts at step one; event 9 supplies the token later.
        token = getIntent().getStringExtra("token");
        // With no "state" extra the value is -1, which means step one. For example, state 0
        // resumes at step two, and any positive value such as 3 jumps straight to step three.
        step = getIntent().getIntExtra("state", -1);
        if (step == -1) {
            //第一步
            AppUtils.showWithAnimation(firstCircle, R.anim.scale_loop);
        } else if (step == 0) {
            //开始第二步
            backButton.setVisibility(View.GONE);
            titleView.setText(AppUtils.getString(R.string.title_activity_register_second));
            firstTick.setVisibility(View.VISIBLE);
            AppUtils.showWithAnimation(secondCircleAlpha, R.anim.scale_loop);
            secondCircle.setVisibility(View.VISIBLE);
            tipView.setText(AppUtils.getString(R.string.register_second_tip));
            firstStep.setVisibility(View.GONE);
            secondStep.setVisibility(View.VISIBLE);
        } else if (step > 0) {
            titleView.setText(AppUtils.getString(R.string.title_activity_register_third));
            firstCircle.setVisibility(View.VISIBLE);
            firstTick.setVisibility(View.VISIBLE);
            secondCircleAlpha.setVisibility(View.VISIBLE);
            secondCircle.setVisibility(View.VISIBLE);
            secondTick.setVisibility(View.VISIBLE);
            AppUtils.showWithAnimation(thirdCircleAlpha, R.anim.scale_loop);
            thirdCircle.setVisibility(View.VISIBLE);
            tipView.setText(AppUtils.getString(R.string.register_third_tip));
            firstStep.setVisibility(View.GONE);
            thirdStep.setVisibility(View.VISIBLE);

            //加载网络
            HttpManager.fetchMechanicInfo(token);
        }
        // Runs after bindListeners, so setText fires the phone watcher, and a valid prefilled
        // number enables the identify button at once.
        phoneEdit.setText(getIntent().getStringExtra("phone"));
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        backButton = findViewById(R.id.back);

        firstCircle = findViewById(R.id.first_circle_orange_alpha);
        firstTick = findViewById(R.id.first_tick);

        secondCircleAlpha = findViewById(R.id.second_circle_orange_alpha);
        secondCircle = findViewById(R.id.second_circle_orange);
        secondTick = findViewById(R.id.second_tick);

        thirdCircleAlpha = findViewById(R.id.third_circle_orange_alpha);
        thirdCircle = findViewById(R.id.third_circle_orange);

        titleView = (TextView) findViewById(R.id.title);
        tipView = (TextView) findViewById(R.id.tip);

        firstStep = (LinearLayout) findViewById(R.id.first_step);
        phoneEdit = (EditText) findViewById(R.id.phone);
        identifyButton = (FrameTextView) findViewById(R.id.identify);
        identifyCodeEdit = (EditText) findViewById(R.id.identify_code);
        passwordEdit = (EditText) findViewById(R.id.password);
        selectImage = (ImageView) findViewById(R.id.select);
        agreementView = (TextView) findViewById(R.id.agreement);
        firstNextButton = (FrameTextView) findViewById(R.id.first_next);

        secondStep = (LinearLayout) findViewById(R.id.second_step);
        experienceView = (TextView) findViewById(R.id.experience);
        cityView = (TextView) findViewById(R.id.city);
        secondNextButton = (FrameTextView) findViewById(R.id.second_next);

        thirdStep = (LinearLayout) findViewById(R.id.third_step);
        scheduleList = (ListView) findViewById(R.id.schedule);

        nameEdit = (EditText) findViewById(R.id.name);
        cardCodeEdit = (EditText) findViewById(R.id.card_code);
        uploadHeadLayout = (FrameLayout) findViewById(R.id.upload_head);
        chooseExperienceLayout = (FrameLayout) findViewById(R.id.choose_experience);
        chooseCityLayout = (FrameLayout) findViewById(R.id.choose_city);
        uploadIdentificationLayout = (FrameLayout) findViewById(R.id.upload_identification);

        headImage = (CircleImageView) findViewById(R.id.head);
        identificationImage = (ImageView) findViewById(R.id.identification);
    }

    private void initTimer() {
        titleView.setText(AppUtils.getString(R.string.title_activity_register_first));

        // A 60-second countdown ticking every second. It is started only by events 4 and 99, and
        // onFinish unlocks the phone field and the identify button.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59999 ms left shows as 59.
                identifyButton.textView.setText(AppUtils.formatString(
                        R.string.register_identifying, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                phoneEdit.setEnabled(true);
                identifyButton.setEnabled(true);
                identifyButton.textView.setText(AppUtils.getString(R.string.register_identify));
            }
        };
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(RegisterActivity.this);
            }
        });

        //验证码，密码
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFirstNextState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Besides the Next check, this enables the identify button only while
        // AppUtils.isPhoneNumber accepts the current text.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFirstNextState();

                if (AppUtils.isPhoneNumber(s.toString())) {
                    identifyButton.setEnabled(true);
                } else {
                    identifyButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A successful send is reported as event 4 (or 99 with a message), which locks the phone
        // field and starts the countdown.
        identifyButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                RegisterActivity.this.showLoading();
                HttpManager.sendSmsCode(phoneEdit.getText().toString());
            }
        });
        identifyCodeEdit.addTextChangedListener(watcher);
        passwordEdit.addTextChangedListener(watcher);

        //选择框并设置agreement
        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag "1" means ticked. Any other tag, including null, counts as unticked, so the
                // first tap ticks the box. The Next check reads this same tag.
                if ("1".equals(selectImage.getTag())) {
                    selectImage.setImageResource(R.drawable.ring_near_orange);
                    selectImage.setTag("0");
                } else {
                    selectImage.setImageResource(R.mipmap.selected);
                    selectImage.setTag("1");
                }
                updateFirstNextState();
            }
        });
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, AgreementActivity.class));
                overridePendingTransition(R.anim.translate_in_from_bottom, R.anim.empty_anim);
            }
        });

        //第一步
        firstNextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                //检查密码是否合法
                String password = passwordEdit.getText().toString();
                // The length is already checked by updateFirstNextState, and this adds a mix rule.
                // For example, "12345678" and "abcdefgh" are rejected, while "abc12345" is sent.
                if (TextUtils.isDigitsOnly(password) || AppUtils.isLetterOnly(password)) {
                    //显示密码不合法
                    AppUtils.showDialog(RegisterActivity.this,
                            R.string.password_only_digits,
                            R.string.alertdialog_got_it, null, -1, null, true);
                } else {
                    RegisterActivity.this.showLoading();
                    HttpManager.registerAccount(phoneEdit.getText().toString(),
                            identifyCodeEdit.getText().toString(), passwordEdit.getText().toString());
                }
            }
        });

        //第二步
        //上传头像
        uploadHeadLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // imageUri is created once and reused for both the head and the ID photo. The
                // camera writes into it and the crop writes back over it. A null file means
                // external storage is not mounted, so the dialog shows and nothing starts.
                if (imageUri == null) {
                    File file = createImageFile();
                    imageUri = fileToUri(file);
                    if (imageUri == null) {
                        AppUtils.showDialog(RegisterActivity.this,
                                R.string.upload_no_sdcard, R.string.alertdialog_got_it,
                                null, -1, null, true);
                        return;
                    }
                }
                final ActionSheetDialog dialog = new ActionSheetDialog(RegisterActivity.this);
                dialog.build().setTitle(AppUtils.getString(R.string.register_upload_method))
                        .addItem(AppUtils.getString(R.string.register_upload_method_camera),
                                null, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                // Request codes: 1 is camera for the head, 2 is album for the
                                // head, 3 is camera for the ID, 4 is album for the ID. The crops
                                // return as 6 for the head and 5 for the ID.
                                startCamera(1);
                            }
                        })
                        .addItem(AppUtils.getString(R.string.register_upload_method_album),
                                null, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 2);
                            }
                        })
                        .show();
            }
        });

        //真实姓名，证件号码监听事件
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSecondNextState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        nameEdit.addTextChangedListener(watcher);
        // The chosen item is read from ChooseExperienceActivity's static fields when event 1014
        // arrives.
        chooseExperienceLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String[] experiences = getResources().getStringArray(R.array.register_experiences);
                Intent intent = new Intent(RegisterActivity.this, ChooseExperienceActivity.class);
                intent.putExtra("names", experiences);
                AppUtils.startActivity(RegisterActivity.this, intent);
            }
        });
        // The province list is handled when event 11 delivers the JSON pairs.
        chooseCityLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showLoading();
                HttpManager.fetchConfig();
            }
        });
        cardCodeEdit.addTextChangedListener(watcher);
        // A second watcher on the card field that upper-cases any "x".
        cardCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // setText inside onTextChanged fires this watcher again, but the new text has no
                // lowercase x, so it stops there. The length is unchanged, so "1234x" becomes
                // "1234X" with the cursor at 5, the end.
                if (text.contains("x")) {
                    cardCodeEdit.setText(text.replace("x", "X"));
                    cardCodeEdit.setSelection(text.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //上传证件信息图片
        uploadIdentificationLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (imageUri == null) {
                    File file = createImageFile();
                    imageUri = fileToUri(file);
                    if (imageUri == null) {
                        AppUtils.showDialog(RegisterActivity.this,
                                R.string.upload_no_sdcard, R.string.alertdialog_got_it,
                                null, -1, null, true);
                        return;
                    }
                }

                final ActionSheetDialog dialog = new ActionSheetDialog(RegisterActivity.this);
                dialog.build().setTitle(AppUtils.getString(R.string.register_upload_method))
                        .addItem(AppUtils.getString(R.string.register_upload_method_camera),
                                null, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                startCamera(3);
                            }
                        })
                        .addItem(AppUtils.getString(R.string.register_upload_method_album),
                                null, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, 4);
                            }
                        })
                        .show();
            }
        });

        // The name must pass isChineseOnly. Otherwise the submit sends the token, both Base64
        // images and the ids picked so far.
        secondNextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                String name = nameEdit.getText().toString();
                if (!AppUtils.isChineseOnly(name)) {
                    AppUtils.showDialog(RegisterActivity.this,
                            R.string.register_name_need_be_all_chinese,
                            R.string.alertdialog_got_it, null, -1, null, true);
                } else {
                    showLoading();
                    HttpManager.submitMechanicInfo(token, headImageData,
                            nameEdit.getText().toString(), experienceId, provinceId, cityId,
                            districtId, cardCodeEdit.getText().toString(),
                            identificationImageData);
                }
            }
        });
    }

    /**
     * All four must hold: a valid phone, a code of at least 4 characters, a password accepted by
     * isPasswordLength, and the agreement tag "1".
     */
    private void updateFirstNextState() {
        if (AppUtils.isPhoneNumber(phoneEdit.getText().toString())
                && identifyCodeEdit.getText().length() >= 4
                && AppUtils.isPasswordLength(passwordEdit.getText().toString())
                && "1".equals(selectImage.getTag())) {
            firstNextButton.setEnabled(true);
        } else {
            firstNextButton.setEnabled(false);
        }
    }

    /**
     * Needs both Base64 images and non-empty text in the name, experience, city and card fields.
     * It is re-run after each of these changes.
     */
    private void updateSecondNextState() {
        if (TextUtils.isEmpty(headImageData) || TextUtils.isEmpty(nameEdit.getText())
                || TextUtils.isEmpty(experienceView.getText())
                || TextUtils.isEmpty(cityView.getText())
                || TextUtils.isEmpty(cardCodeEdit.getText())
                || TextUtils.isEmpty(identificationImageData)) {
            secondNextButton.setEnabled(false);
        } else {
            secondNextButton.setEnabled(true);
        }
    }

    /**
     * 在临时图片目录下创建以当前时间命名的文件，没有外部存储时返回null
     */
    private File createImageFile() {
        String state = Environment.getExternalStorageState();
        String directory = AppConfig.tempImageDir;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File file = new File(directory);
            if (!file.exists()) {
                file.mkdirs();
            }

            return new File(directory + System.currentTimeMillis() + ".JPEG");
        }
        return null;
    }

    /**
     * Maps a null file to null, so callers only need to check the Uri.
     */
    private Uri fileToUri(File file) {
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * 启动系统相机
     */
    private void startCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera save the full image to imageUri, so the result intent's
        // data is not read for codes 1 and 3.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the fields keep their earlier images.
        if (resultCode == RESULT_OK) {
            InputStream in = null;

            switch (requestCode) {
                case 1:
                    //回到系统相机
                    //恢复imageUri
                    if (imageUri == null) {
                        restoreImageUri();
                    }

                    if (imageUri != null) {
                        // After a camera shot the crop reads and overwrites the same file, and
                        // code 6 gives the head size.
                        startClip(imageUri, imageUri, 6);
                    } else {
                        AppUtils.showCenterToast(R.string.register_upload_camera_oom);
                    }
                    break;
                case 2:
                    if (data != null) {
                        // For album picks the source is the chosen content Uri, and the crop
                        // writes into imageUri, which was set before the dialog opened.
                        startClip(data.getData(), imageUri, 6);
                    }
                    break;
                case 3:
                    //回到系统相机
                    //恢复imageUri
                    if (imageUri == null) {
                        restoreImageUri();
                    }

                    if (imageUri != null) {
                        startClip(imageUri, imageUri, 5);
                    } else {
                        AppUtils.showCenterToast(R.string.register_upload_camera_oom);
                    }
                    break;
                case 4:
                    if (data != null) {
                        startClip(data.getData(), imageUri, 5);
                    }
                    break;
                // Reads the cropped ID image from imageUri. The old bitmap is recycled only after
                // the stream opens, and the stream is closed in every case.
                case 5:
                    try {
                        in = getContentResolver().openInputStream(imageUri);
                        if (identificationBitmap != null) {
                            identificationBitmap.recycle();
                        }
                        identificationBitmap = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The Base64 string is what gets submitted, and the bitmap is only for
                    // display.
                    identificationImageData = AppUtils.bitmapToBase64(identificationBitmap);
                    //显示于UI
                    identificationImage.setImageBitmap(identificationBitmap);
                    updateSecondNextState();
                    break;
                case 6:
                    try {
                        in = getContentResolver().openInputStream(imageUri);
                        if (headBitmap != null) {
                            headBitmap.recycle();
                        }
                        headBitmap = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Same flow as the ID case, but it fills the head image and headImageData.
                    headImageData = AppUtils.bitmapToBase64(headBitmap);
                    //显示于UI
                    headImage.setImageBitmap(headBitmap);
                    updateSecondNextState();
                    break;
            }
        }
    }

    /**
     * Builds a fresh name only to find the temp directory, lists that directory, then deletes the
     * probe name, which was never written. It takes the last entry listFiles returns, and leaves
     * imageUri null when the directory is empty.
     */
    private void restoreImageUri() {
        File file = createImageFile();
        if (file != null) {
            File parent = file.getParentFile();
            File[] files = parent.listFiles();
            file.delete();

            if (files != null && files.length > 0) {
                imageUri = fileToUri(files[files.length - 1]);
            }
        }
    }

    /**
     * The crop result comes back under the same request code. Code 6 asks for 120x120 and code 5
     * for 320x200; any other code gets no size extras.
     */
    private void startClip(Uri sourceUri, Uri outputUri, int requestCode) {
        Intent intent = new Intent(this, ClipImageActivity.class);
        intent.putExtra("uri", sourceUri);
        intent.putExtra("outputUri", outputUri);
        if (requestCode == 6) {
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
        } else if (requestCode == 5) {
            intent.putExtra("outputX", 320);
            intent.putExtra("outputY", 200);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // Starts as true, and only the default branch clears it, so handleEvent learns which codes
        // this screen used.
        boolean consumed = true;

        switch (event.getCode()) {
            // SMS sent: locks the number and the identify button until the countdown finishes, and
            // shows a timed dialog for 1000 ms.
            case 4:
                phoneEdit.setEnabled(false);
                identifyButton.setEnabled(false);
                countDownTimer.start();
                AppUtils.createTimedDialog(this, R.string.register_get_identify, 1000, null, false);
                break;
            // Codes 5, 10, 15 and 18 each show the event's string data in a plain dialog.
            case 5:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            // When the dialog is confirmed, the phone number is saved as the username before the
            // login screen opens and this screen closes.
            case 6:
                //确认后跳转到登录页
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Preferences.setUsername(phoneEdit.getText().toString());
                                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                AppUtils.finishWithAnim(RegisterActivity.this);
                            }
                        }, null, null, false);
                break;
            // Moves from step one to step two. It stops the first circle's looping animation,
            // slides the forms across in 500 ms, and keeps the token from the MechanicModel for
            // the step-two submit.
            case 9:
                // 需要填写补充资料信息
                step = 0;
                backButton.setVisibility(View.GONE);
                titleView.setText(AppUtils.getString(R.string.title_activity_register_second));
                firstCircle.setAnimation(null);
                firstTick.setVisibility(View.VISIBLE);
                AppUtils.showWithAnimation(secondCircleAlpha, R.anim.scale_loop);
                secondCircle.setVisibility(View.VISIBLE);
                tipView.setText(AppUtils.getString(R.string.register_second_tip));
                AppUtils.showWithAnimation(tipView, R.anim.alpha_in, 500);
                AppUtils.hideWithAnimation(firstStep, R.anim.translate_out_to_left, 500, View.GONE);
                AppUtils.showWithAnimation(secondStep, R.anim.translate_in_from_right_dec, 500);
                MechanicModel mechanic = (MechanicModel) event.getData();
                //保存token
                token = mechanic.getToken();
                break;
            case 10:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            // The JSON pairs are split into parallel name and id arrays sized to the array length,
            // then given to ChooseProvActivity.
            case 11:
                JSONArray pairs = (JSONArray) event.getData();
                int length = pairs.length();
                String[] provinceNames = new String[length];
                int[] provinceIds = new int[length];
                AppUtils.parseJsonPairs(pairs, provinceNames, provinceIds);

                Intent intent = new Intent(this, ChooseProvActivity.class);
                intent.putExtra("names", provinceNames);
                intent.putExtra("ids", provinceIds);
                AppUtils.startActivity(this, intent);
                break;
            // An optional message shows first, then the screen moves to step three. It scrolls
            // back to the top, shows the back button and asks for the mechanic info.
            case 14:
                if (event.getData() != null) {
                    AppUtils.showDialog(this, (String) event.getData(),
                            AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                }

                step = 1;
                backButton.setVisibility(View.VISIBLE);
                scrollView.smoothScrollTo(0, 0);
                titleView.setText(AppUtils.getString(R.string.title_activity_register_third));
                secondCircleAlpha.setAnimation(null);
                secondTick.setVisibility(View.VISIBLE);
                AppUtils.showWithAnimation(thirdCircleAlpha, R.anim.scale_loop);
                thirdCircle.setVisibility(View.VISIBLE);
                tipView.setText(AppUtils.getString(R.string.register_third_tip));
                AppUtils.showWithAnimation(tipView, R.anim.alpha_in, 500);
                AppUtils.hideWithAnimation(secondStep, R.anim.translate_out_to_left, 500, View.GONE);
                AppUtils.showWithAnimation(thirdStep, R.anim.translate_in_from_right_dec, 500);
                HttpManager.fetchMechanicInfo(token);
                break;
            case 15:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            case 17:
                // Raw List from the event, handed directly to ScheduleAdapter.
                List audits = (List) event.getData();
                scheduleList.setAdapter(new ScheduleAdapter(this, audits));
                break;
            case 18:
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            // Does the same locking and countdown as code 4, but shows the event's message instead
            // of the timed dialog.
            case 99:
                phoneEdit.setEnabled(false);
                identifyButton.setEnabled(false);
                countDownTimer.start();
                AppUtils.showDialog(this, (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            // A missing city or district becomes "", so the label never shows "null". A province
            // with no city therefore displays as just the province name. The ids are copied as
            // they are.
            case 1010:
                //省市区选择完成
                province = ChooseProvActivity.selectedName;
                city = TextUtils.isEmpty(ChooseCityActivity.selectedCity) ? "" : ChooseCityActivity.selectedCity;
                district = TextUtils.isEmpty(ChooseDistActivity.selectedDist) ? "" : ChooseDistActivity.selectedDist;
                provinceId = ChooseProvActivity.selectedId;
                cityId = ChooseCityActivity.selectedCityId;
                districtId = ChooseDistActivity.selectedDistId;

                cityView.setText(province + city + district);
                updateSecondNextState();
                break;
            case 1014:
                //从业经验选择完成
                experienceId = ChooseExperienceActivity.selectedExperienceId;
                experienceView.setText(ChooseExperienceActivity.selectedExperience);
                updateSecondNextState();
                break;
            default:
                consumed = false;
                break;
        }

        handleEvent(event, consumed);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from touching views after the screen is gone.
        countDownTimer.cancel();

        // The File is used only to locate the temp directory. That directory is then deleted with
        // every photo and crop in it.
        File file = createImageFile();
        if (file != null) {
            AppUtils.deleteRecursively(file.getParentFile());
        }

        if (headBitmap != null) {
            headBitmap.recycle();
        }
        if (identificationBitmap != null) {
            identificationBitmap.recycle();
        }

        headImageData = null;
        identificationImageData = null;
    }
}
