/*
 * Runs a form for adding a vehicle with its owner's details, or for editing one when the "mBikeId"
 * extra is present, and sends the result through HttpManager. onCreate reads the id, binds views,
 * builds the pickers and the image grid, wires the listeners, and then starts the fetches. Replies
 * come back as BusEvents in onEventMainThread, which either fills the form or shows a result
 * dialog. Two lists hold the images and are shared by the adapter, the submit handler and
 * onActivityResult: stored URLs come first, then bitmaps added in this session. Three suggestion
 * popups filter word lists as the user types.
 */
package com.belderen.sdkx4b.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.ActionSheetDialog;
import com.belderen.sdkx4b.dialog.ChooseColorDialog;
import com.belderen.sdkx4b.dialog.DateChooseDialog;
import com.belderen.sdkx4b.dialog.EditHintPopup;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.model.BikeInfoModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 编辑车辆
 */
public class EditBikeActivity extends EventActivity {

    /**
     * Fixed suggestions for the profession field, passed to professionPopup.filter. Unlike
     * brandList and batteryModelList, they are available at once and need no bus event; the static
     * block fills them once per class load.
     */
    private static List<String> PROFESSIONS = new ArrayList<>();
    static {
        PROFESSIONS.add("快递小哥");
        PROFESSIONS.add("外卖小哥");
        PROFESSIONS.add("IT工作者");
        PROFESSIONS.add("建筑行业人员");
        PROFESSIONS.add("销售人员");
        PROFESSIONS.add("房地产工作者");
        PROFESSIONS.add("自由职业");
        PROFESSIONS.add("其他");
        PROFESSIONS.add("待业");
    }

    /**
     * -1 means add mode. Any other value switches to edit mode: it changes the title, locks the
     * phone field, triggers the detail fetch, and routes submit to updateMechanicBike.
     */
    private int bikeId;
    /**
     * Set only from the vehicle detail event, so it stays 0 in add mode; it is sent only with the
     * update request.
     */
    private int accountId;

    private TextView titleView;
    private View backView, submitView, colorView, purchasedDateView, batteryDateView;

    private EditText nameEdit, phoneEdit, identifyEdit, wxEdit, professionEdit, brandEdit, vehicleModelEdit,
            vinEdit, motorEdit, plateEdit, batteryModelEdit;
    private TextView colorText, purchasedDateText, batteryDateText;
    private RadioGroup sexGroup;
    private RecyclerView imageList;

    private ChooseColorDialog colorPicker;
    private DateChooseDialog purchasedDatePicker;
    private DateChooseDialog batteryDatePicker;

    private EditHintPopup brandPopup, batteryModelPopup, professionPopup;

    /**
     * Adapter positions 0 to imagePaths.size()-1 show these URLs; on submit in edit mode they are
     * sent back comma-joined.
     */
    private List<String> imagePaths; // 原有图片
    /**
     * These bitmaps occupy the adapter positions after imagePaths. On submit they are
     * Base64-encoded, and when deleted they are recycled.
     */
    private List<Bitmap> imageBitmaps; // 新增图片
    private ImageAdapter imageAdapter;

    /**
     * Both stay null until the matching bus events arrive, and they are handed to
     * EditHintPopup.filter as they are.
     */
    private List<String> brandList, batteryModelList;

    /**
     * Formats the millisecond timestamps from the detail event into the same yyyy-MM-dd shape that
     * the picker callbacks write.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The three request codes let onActivityResult tell camera, album and image-viewer results
     * apart.
     */
    private static final int CAMERA_CODE = 1;
    private static final int CHOOSE_FROM_ALBUM_CODE = 2;
    private static final int IMG_CODE = 3;
    /**
     * Set to a fresh cache file each time the add cell is tapped, before the action sheet opens.
     * The camera writes its image to this file. An album result replaces it with the picked
     * content URI, and either way it is then decoded in onActivityResult.
     */
    private Uri photoUri;

    /**
     * Caps imagePaths.size() + imageBitmaps.size(). getItemCount drops the trailing add cell once
     * this total is reached.
     */
    private int maxImageCount = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bike);

        // A missing extra yields -1 and keeps the form in add mode.
        bikeId = getIntent().getIntExtra("mBikeId", -1);

        // bindViews must run first, because initPickers and setListeners dereference the views it
        // looks up.
        bindViews();
        initPickers();
        setListeners();

        HttpManager.fetchWalletInfo();
        HttpManager.fetchProfile();
        // The detail is fetched only in edit mode. showLoading is paired with the request, and the
        // reply arrives as the event that fills the form.
        if (bikeId != -1) {
            showLoading();
            HttpManager.fetchBikeDetail(bikeId);
        }
    }

    /**
     * Looks up every view from the layout. The later methods assume these ids all exist in
     * activity_edit_bike.
     */
    private void bindViews() {

        backView = findViewById(R.id.back);
        titleView = (TextView)findViewById(R.id.title);
        submitView = findViewById(R.id.submit);

        colorView = findViewById(R.id.choose_color);
        purchasedDateView = findViewById(R.id.choose_purchased_date);
        batteryDateView = findViewById(R.id.choose_battery_date);

        nameEdit = (EditText)findViewById(R.id.name);
        phoneEdit = (EditText)findViewById(R.id.phone);
        identifyEdit = (EditText)findViewById(R.id.identify);
        wxEdit = (EditText)findViewById(R.id.wx);
        professionEdit = (EditText)findViewById(R.id.job);
        brandEdit = (EditText)findViewById(R.id.brand);
        nameEdit = (EditText) findViewById(R.id.name);
        vehicleModelEdit = (EditText)findViewById(R.id.vehicle_model);
        colorText = (TextView)findViewById(R.id.color);
        vinEdit = (EditText)findViewById(R.id.vin);
        motorEdit = (EditText)findViewById(R.id.motor);
        plateEdit = (EditText)findViewById(R.id.plate);
        purchasedDateText = (TextView)findViewById(R.id.purchased_date);
        batteryModelEdit = (EditText)findViewById(R.id.battery_model);
        batteryDateText = (TextView)findViewById(R.id.battery_date);

        sexGroup = (RadioGroup)findViewById(R.id.sex);
        imageList = (RecyclerView)findViewById(R.id.img_list);
    }

    private void initPickers() {

        // In edit mode the phone number is shown but cannot be edited, so it is sent unchanged on
        // submit.
        if (bikeId != -1) {
            titleView.setText("编辑车辆");

            TextView phoneLabel = (TextView)findViewById(R.id.phone_label);
            phoneLabel.setText("手机号（不可更改）");
            phoneEdit.setEnabled(false);
        }

        colorPicker = new ChooseColorDialog(this).setOnColorChosenListener(new ChooseColorDialog.OnColorChosenListener() {
            @Override
            public void onColorChosen(String color) {
                colorText.setText(color);
            }
        });

        // Writes the date text from the picker's year, month and day. For example, 2019, 3, 7
        // becomes "2019-03-07". The detail event calls setSelectedDate with Calendar.MONTH + 1, so
        // the picker's month is 1-based.
        purchasedDatePicker = new DateChooseDialog(this).build().setOnDateChosenListener(
                new DateChooseDialog.OnDateChosenListener() {
                    @Override
                    public void onDateChosen(int year, int month, int day) {
                        purchasedDateText.setText(year + "-" +
                                String.format("%02d", month) + "-" + String.format("%02d", day));}});

        batteryDatePicker = new DateChooseDialog(this).build().setOnDateChosenListener(
                new DateChooseDialog.OnDateChosenListener() {
                    @Override
                    public void onDateChosen(int year, int month, int day) {
                        batteryDateText.setText(year + "-" +
                                String.format("%02d", month) + "-" + String.format("%02d", day));}});

        // Each popup writes the chosen hint into its field and moves the cursor to the end. That
        // setText also fires the field's TextWatcher.
        professionPopup = new EditHintPopup(this, new EditHintPopup.OnHintSelectListener() {
            @Override
            public void onHintSelected(String hint) {
                professionEdit.setText(hint);
                professionEdit.setSelection(hint.length());
            }
        });

        brandPopup = new EditHintPopup(this, new EditHintPopup.OnHintSelectListener() {
            @Override
            public void onHintSelected(String hint) {
                brandEdit.setText(hint);
                brandEdit.setSelection(hint.length());
            }
        });

        batteryModelPopup = new EditHintPopup(this, new EditHintPopup.OnHintSelectListener() {
            @Override
            public void onHintSelected(String hint) {
                batteryModelEdit.setText(hint);
                batteryModelEdit.setSelection(hint.length());
            }
        });

        // The lists must exist before the adapter is attached, because getItemCount reads their
        // sizes.
        imagePaths = new ArrayList<>();
        imageBitmaps = new ArrayList<>();
        // Three columns; SpacingDecoration computes offsets for the same column count.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        imageList.setLayoutManager(layoutManager);
        // 10 dp between columns and rows, converted to pixels inside SpacingDecoration.
        imageList.addItemDecoration(new SpacingDecoration(10, 10));
        imageAdapter = new ImageAdapter(this);
        imageList.setAdapter(imageAdapter);
    }

    private void setListeners() {

        // The back arrow asks for confirmation before finishing. onKeyDown shows the same dialog
        // for the hardware back key.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.showDialog(EditBikeActivity.this, R.string.add_bike_abandon_submit,
                        R.string.alertdialog_pos, new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                finish();
                            }
                        }, R.string.alertdialog_neg, null, true);
            }
        });

        colorView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                colorPicker.show();
            }
        });

        purchasedDateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                purchasedDatePicker.show();
            }
        });

        batteryDateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                batteryDatePicker.show();
            }
        });

        // Every text change re-filters the suggestions, but the popup opens only while the field
        // has focus and filter returns true. Programmatic setText calls from the detail event
        // therefore do not pop it up on an unfocused field.
        professionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (professionEdit.hasFocus() && professionPopup.filter(PROFESSIONS, s.toString())) {

                    professionPopup.showAsDropDown(professionEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Gaining focus shows the unfiltered list, using an empty query, and scrolls the row to
        // the top of the scroll view. Losing focus dismisses the popup.
        professionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (professionPopup.filter(PROFESSIONS, "")) {
                        professionPopup.showAsDropDown(professionEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);

                        ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
                        scrollView.smoothScrollTo(0, findViewById(R.id.job_layout).getTop());
                    }
                } else {
                    professionPopup.dismiss();
                }
            }
        });

        // A click toggles the popup, because tapping an already focused field does not fire the
        // focus listener again.
        professionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (professionPopup.isShowing()) {
                    professionPopup.dismiss();
                } else {
                    if (professionPopup.filter(PROFESSIONS, "")) {
                        professionPopup.showAsDropDown(professionEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                    }
                }
            }
        });

        // Same pattern as the profession field, but it filters brandList, which is filled by a bus
        // event and is null before that event arrives.
        brandEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (brandEdit.hasFocus() && brandPopup.filter(brandList, s.toString())) {

                    brandPopup.showAsDropDown(brandEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Scrolls brand_layout to the top when the field gains focus and the filter reports
        // suggestions.
        brandEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (brandPopup.filter(brandList, "")) {
                        brandPopup.showAsDropDown(brandEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);

                        ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
                        scrollView.smoothScrollTo(0, findViewById(R.id.brand_layout).getTop());
                    }
                } else {
                    brandPopup.dismiss();
                }
            }
        });

        brandEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (brandPopup.isShowing()) {
                    brandPopup.dismiss();
                } else {
                    if (brandPopup.filter(brandList, "")) {
                        brandPopup.showAsDropDown(brandEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                    }
                }
            }
        });

        // Same pattern again, using batteryModelList.
        batteryModelEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (batteryModelEdit.hasFocus() && batteryModelPopup.filter(batteryModelList, s.toString())) {

                    batteryModelPopup.showAsDropDown(batteryModelEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        batteryModelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (batteryModelPopup.filter(batteryModelList, "")) {
                        batteryModelPopup.showAsDropDown(batteryModelEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);

                        // Unlike the other two fields, the scroll to battery_model_layout is
                        // posted twice, after 60 ms and after 100 ms, rather than run immediately.
                        batteryModelEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
                                scrollView.smoothScrollTo(0, findViewById(R.id.battery_model_layout).getTop());
                            }
                        }, 60);
                        batteryModelEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
                                scrollView.smoothScrollTo(0, findViewById(R.id.battery_model_layout).getTop());
                            }
                        }, 100);
                    }
                } else {
                    batteryModelPopup.dismiss();
                }
            }
        });

        // Click toggles the battery model popup in the same way as the profession and brand
        // fields.
        batteryModelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (batteryModelPopup.isShowing()) {
                    batteryModelPopup.dismiss();
                } else {
                    if (batteryModelPopup.filter(batteryModelList, "")) {
                        batteryModelPopup.showAsDropDown(batteryModelEdit, AppUtils.dp2px(2), -AppUtils.dp2px(2), Gravity.RIGHT);
                    }
                }
            }
        });

        // Reads every field, checks the required ones, encodes new images, and then calls either
        // the add or the update request depending on bikeId.
        submitView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                String name = nameEdit.getText().toString();
                String sex = "0";
                // sex stays "0" when no radio button is checked; otherwise it takes the checked
                // button's tag string. Because "0" fails the check below, choosing a sex is
                // required.
                if (sexGroup.getCheckedRadioButtonId() != -1)
                    sex = (String)sexGroup.findViewById(sexGroup.getCheckedRadioButtonId()).getTag();
                String phone = phoneEdit.getText().toString();
                String identify = identifyEdit.getText().toString();
                String wx = wxEdit.getText().toString();
                String profession = professionEdit.getText().toString();
                String brand = brandEdit.getText().toString();
                String model = vehicleModelEdit.getText().toString();
                String color = colorText.getText().toString();
                String vin = vinEdit.getText().toString();
                String motor = motorEdit.getText().toString();
                String plate = plateEdit.getText().toString();
                String purchaseDate = purchasedDateText.getText().toString();
                String batteryModel = batteryModelEdit.getText().toString();
                String batteryDate = batteryDateText.getText().toString();

                // 检验必填性

                if (TextUtils.isEmpty(name) || "0".equals(sex) ||
                        TextUtils.isEmpty(phone) ||
                        TextUtils.isEmpty(brand) || (imagePaths.isEmpty() && imageBitmaps.isEmpty())){
                    // The required fields are name, sex, phone, brand, and at least one image. An
                    // image counts from either list, so an edit that keeps only stored URLs still
                    // passes.
                    AppUtils.showToast("请先填写必填项再提交", Gravity.CENTER);
                    return;
                }

                // 新增的图片转为字符串数组

                String imgStrings = "";
                // Builds a bracketed list of single-quoted Base64 strings at quality 60. For
                // example, two bitmaps give "['A','B']", and no new bitmaps give "[]".
                for (int i = 0; i < imageBitmaps.size(); i++) {
                    Bitmap bitmap = imageBitmaps.get(i);
                    if (bitmap != null) {
                        if (i == 0)
                            imgStrings += "'" + AppUtils.bitmapToBase64(bitmap, 60) + "'";
                        else
                            imgStrings += ",'" + AppUtils.bitmapToBase64(bitmap, 60) + "'";
                    }
                }
                imgStrings = "[" + imgStrings + "]";

                // In add mode only the new images are sent. The update path also sends the
                // remaining stored URLs, along with bikeId and accountId.
                if (bikeId == -1) {
                    // add
                    showLoading();
                    HttpManager.submitMechanicRegistration(name, sex, phone, identify, wx, profession, brand, model,
                            color, vin, motor, plate, purchaseDate, batteryModel, batteryDate, imgStrings);
                } else {
                    // 原有图片url字符串编辑
                    String paths = "";
                    // Joins the kept URLs with commas and no quotes or brackets. For example, two
                    // URLs give "u1,u2", and an empty list gives "".
                    for (int i = 0; i < imagePaths.size(); i++) {
                        String path = imagePaths.get(i);
                        if (i == 0)
                            paths += path;
                        else
                            paths += "," + path;
                    }
                    showLoading();
                    HttpManager.updateMechanicBike(bikeId, accountId, name, sex, phone, identify, wx, profession, brand, model,
                            color, vin, motor, plate, purchaseDate, batteryModel, batteryDate, paths, imgStrings);
                }
            }
        });
    }

    /**
     * Dispatches on the event code. handled marks the codes this screen acts on, and it is passed
     * to handleEvent together with the event; codes 123 and 124 only store data and leave it
     * false.
     */
    @Override
    public void onEventMainThread(final BusEvent event) {

        boolean handled = false;
        switch (event.getCode()) {

            case 123:
                // The cast is unchecked; the event data is taken to be a list of strings.
                brandList = (List<String>)event.getData();
                break;

            case 124:
                batteryModelList = (List<String>)event.getData();
                break;

            // Success for the add request: acknowledging the dialog closes the screen.
            case 125:
                AppUtils.showDialog(EditBikeActivity.this, "添加车辆成功",
                        AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                finish();
                            }
                        }, null, null, false);
                handled = true;
                break;

            // Failure for the add request: the event's message is shown when present, otherwise a
            // fixed fallback text. The screen stays open so the user can retry.
            case 126:
                String msg = (String)event.getData();
                AppUtils.showDialog(EditBikeActivity.this, TextUtils.isEmpty(msg) ? "添加车辆失败" : msg,
                        AppUtils.getString(R.string.alertdialog_got_it), null, null , null, false);
                handled = true;
                break;

            // Fills the form from the fetched vehicle.
            case 139:
                BikeInfoModel bikeInfoModel = (BikeInfoModel)event.getData();
                // Details for any other vehicle id are ignored. This return also skips the
                // handleEvent call at the end.
                if (bikeInfoModel.getVehicleId() != bikeId) return;
                accountId = bikeInfoModel.getAccountId();
                // When the detail has images, both image lists are replaced: a copy of the URLs
                // and an empty bitmap list, followed by a full grid refresh. A null image list
                // leaves the current images in place.
                if (bikeInfoModel.getImg() != null) {
                    imagePaths = new ArrayList<>(bikeInfoModel.getImg());
                    imageBitmaps = new ArrayList<>();
                    imageAdapter.notifyDataSetChanged();
                }
                nameEdit.setText(bikeInfoModel.getRealName());
                // A sex of 0 leaves the group unchecked, 1 checks the man button, and any other
                // value checks the woman button.
                if (bikeInfoModel.getSex() != 0)
                    sexGroup.check(bikeInfoModel.getSex() == 1 ? R.id.man : R.id.woman);
                phoneEdit.setText(bikeInfoModel.getPhone());
                identifyEdit.setText(bikeInfoModel.getIdNumber());
                wxEdit.setText(bikeInfoModel.getWxId());
                professionEdit.setText(bikeInfoModel.getProfession());
                brandEdit.setText(bikeInfoModel.getVehicleBrand());
                vehicleModelEdit.setText(bikeInfoModel.getVehicleModel());
                colorText.setText(bikeInfoModel.getColor());
                // 0 means no date was stored. Otherwise the date text is written and the picker is
                // preset to the same day; Calendar.MONTH is 0-based, so March (2) becomes 3.
                if (bikeInfoModel.getPurchasedDate() != 0) {
                    purchasedDateText.setText(dateFormat.format(bikeInfoModel.getPurchasedDate()));
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    cal.setTimeInMillis(bikeInfoModel.getPurchasedDate());
                    purchasedDatePicker.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                }
                vinEdit.setText(bikeInfoModel.getVin());
                motorEdit.setText(bikeInfoModel.getMotorNumber());
                plateEdit.setText(bikeInfoModel.getPlateNumber());
                batteryModelEdit.setText(bikeInfoModel.getBatteryModel());
                // The battery date follows the same rule as the purchase date, including the 0
                // check and the +1 month shift.
                if (bikeInfoModel.getBatteryDate() != 0L) {
                    batteryDateText.setText(dateFormat.format(bikeInfoModel.getBatteryDate()));
                    Calendar cal = Calendar.getInstance(Locale.CHINA);
                    cal.setTimeInMillis(bikeInfoModel.getBatteryDate());
                    batteryDatePicker.setSelectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                }
                handled = true;
                break;

            // The event data is shown as the message, and acknowledging it closes the screen.
            case 140:
                AppUtils.showDialog(EditBikeActivity.this, (String)event.getData(), AppUtils.getString(R.string.alertdialog_got_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null, null, false);
                handled = true;
                break;

            // Success for the update request: acknowledging closes the screen.
            case 141:
                AppUtils.showDialog(EditBikeActivity.this, "提交信息成功",
                        AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                finish();
                            }
                        }, null, null, false);
                handled = true;
                break;

            // Failure for the update request: uses the event's message, or a fallback when it is
            // empty, and keeps the form open.
            case 142:
                String error = (String)event.getData();
                AppUtils.showDialog(EditBikeActivity.this, TextUtils.isEmpty(error) ? "提交信息失败" : error,
                        AppUtils.getString(R.string.alertdialog_got_it), null, null , null, false);
                handled = true;
                break;

            default:
                break;
        }

        // Reached for every code except a detail event for another vehicle, which returns early
        // above.
        handleEvent(event, handled);
    }

    /**
     * May return null. toUri then passes the null on, and the add cell shows the storage dialog
     * instead of the action sheet.
     */
    private File createImageFile() {
        return AppUtils.createJpegFile(AppConfig.cacheImageDir, ".JPEG");
    }

    private Uri toUri(File file) {

        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Relies on photoUri having been set by the add-cell click, so the capture is written to that
     * file.
     */
    private void launchCamera(int code) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, code);
    }

    /**
     * Handles camera and album results by adding a bitmap, and handles image-viewer results by
     * deleting the item at the returned index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_CODE || requestCode == CHOOSE_FROM_ALBUM_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                // For the album, the picked URI replaces the prepared cache file; a result without
                // data is dropped. For the camera, photoUri is still the file passed in
                // EXTRA_OUTPUT.
                if (requestCode == CHOOSE_FROM_ALBUM_CODE) {
                    if (data == null)
                        return;
                    else
                        photoUri = data.getData();
                }

                // Decodes with 750 passed as the scaling argument. A null bitmap adds nothing.
                final Bitmap bitmap = AppUtils.decodeScaledBitmap(getContentResolver(), photoUri, 750);
                if (bitmap == null)
                    return;

                // The capacity is checked again here, since the total may have changed while the
                // camera or album was open. For example, with 5 items the bitmap is inserted at
                // position 5 and the add cell moves to 6. With 8 items the ninth photo takes the
                // add cell's place, and getItemCount stays 9, so the whole grid is refreshed. When
                // the grid is already full, the bitmap is recycled.
                if (imagePaths.size() + imageBitmaps.size() < maxImageCount) {
                    imageBitmaps.add(bitmap);
                    if (imagePaths.size() + imageBitmaps.size() < maxImageCount)
                        imageAdapter.notifyItemInserted(imagePaths.size() + imageBitmaps.size() - 1);
                    else // 刚填满时整体刷新
                        imageAdapter.notifyDataSetChanged();
                } else
                    bitmap.recycle();
            }

        } else if (requestCode == IMG_CODE) {

            // Result code 1 from the image viewer requests a delete. deleteIndex is the adapter
            // position that the adapter placed in the launching intent.
            if (resultCode == 1) { // delete
                int deleteIndex = data.getIntExtra("deleteIndex", -1);
                if (deleteIndex >= 0) {
                    // Indices below imagePaths.size() address stored URLs. Higher indices are
                    // shifted by that size into imageBitmaps, and anything past the total is
                    // ignored.
                    if (deleteIndex < imagePaths.size()) {
                        imagePaths.remove(deleteIndex);
                        imageAdapter.notifyItemRemoved(deleteIndex);
                        // When the total falls from 9 to 8, the add cell returns at position 8, so
                        // one insertion is reported after the removal and getItemCount stays 9.
                        if (imagePaths.size() + imageBitmaps.size() == maxImageCount - 1)
                            imageAdapter.notifyItemInserted(maxImageCount - 1);
                    }
                    else if (deleteIndex < imagePaths.size() + imageBitmaps.size()) {
                        // The bitmap leaves the list immediately, but it is recycled only 100 ms
                        // after notifyItemRemoved has been issued.
                        final Bitmap bitmap = imageBitmaps.remove(deleteIndex - imagePaths.size());
                        // recycle delay
                        imageList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }, 100);
                        imageAdapter.notifyItemRemoved(deleteIndex);
                        if (imagePaths.size() + imageBitmaps.size() == maxImageCount - 1)
                            imageAdapter.notifyItemInserted(maxImageCount - 1);
                    }
                }
            }
        }
    }

    /**
     * Back shows the abandon-confirmation dialog and returns true, so the key does not close the
     * screen by itself. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {

        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            AppUtils.showDialog(EditBikeActivity.this, R.string.add_bike_abandon_submit,
                    R.string.alertdialog_pos, new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            finish();
                        }
                    }, R.string.alertdialog_neg, null, true);

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Gives a three-column grid equal cell widths. Each cell loses two thirds of the spacing in
     * total: column 0 gets 0 and 2/3, column 1 gets 1/3 and 1/3, and column 2 gets 2/3 and 0. For
     * example, with 30 px the offsets are 0/20, 10/10 and 20/0, which leaves 30 px between
     * neighbouring columns.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        int horizontalSpacing, verticalSpacing;

        public SpacingDecoration(float horizontalDp, float verticalDp) {
            horizontalSpacing = AppUtils.dp2px(horizontalDp);
            verticalSpacing = AppUtils.dp2px(verticalDp);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int index = parent.getChildAdapterPosition(view);
            if (index % 3 == 0) {
                outRect.left = 0;
                outRect.right = horizontalSpacing * 2 / 3;
            } else if (index % 3 == 1) {
                outRect.left = horizontalSpacing * 1 / 3;
                outRect.right = horizontalSpacing * 1 / 3;
            } else if (index % 3 == 2) {
                outRect.left = horizontalSpacing * 2 / 3;
                outRect.right = 0;
            }
            outRect.top = 0;
            // Every row except the last gets bottom spacing. For example, with 7 items the last
            // row is (7-1)/3 = 2, so rows 0 and 1 get a gap and positions 6 and up get none.
            if (index / 3 < (state.getItemCount() - 1) / 3) {
                outRect.bottom = verticalSpacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }

    /**
     * Maps adapter positions onto imagePaths, then imageBitmaps, then an optional add cell,
     * reading the activity's lists directly so it always shows their current contents.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        private LayoutInflater inflater;

        public ImageAdapter(Context context) {

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {

            // 未满时多出一个添加项
            int count = imagePaths.size() + imageBitmaps.size() + 1;
            // Adds one for the add cell while under the cap. For example, 4 images give 5 cells,
            // and 9 images give 10, which is over the cap, so 9 are shown.
            return count > maxImageCount ? imagePaths.size() + imageBitmaps.size() : count;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = inflater.inflate(R.layout.item_img, parent, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder viewHolder, final int position) {

            // Stored URLs come first, new bitmaps second, and the add cell last.
            if (position < imagePaths.size()) {

                final String path = imagePaths.get(position);
                // Both image views show the same picture. underPhoto takes the click, and photo is
                // the shared element for the transition.
                MyApp.loadImage(viewHolder.underPhoto, path, 0);
                MyApp.loadImage(viewHolder.photo, path, 0);
                viewHolder.underPhoto.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Intent intent = new Intent(EditBikeActivity.this, ImgActivity.class);
                        intent.putExtra("imgUrl", path);
                        // getAdapterPosition is read at click time, not the bound position, so the
                        // index stays right after earlier insertions or removals.
                        intent.putExtra("deleteIndex", viewHolder.getAdapterPosition());
                        // The scene transition needs API 21 or later; older devices start the
                        // viewer without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(EditBikeActivity.this, viewHolder.photo,
                                    AppUtils.getString(R.string.activity_photo_transition_name));
                            EditBikeActivity.this.startActivityForResult(intent, IMG_CODE, options.toBundle());
                        } else {
                            EditBikeActivity.this.startActivityForResult(intent, IMG_CODE);
                        }
                    }
                });

            } else if (position < imagePaths.size() + imageBitmaps.size()) {

                // Bitmap positions are offset by the number of stored URLs; for example, with 2
                // URLs, position 3 is imageBitmaps[1].
                final Bitmap bitmap = imageBitmaps.get(position - imagePaths.size());
                viewHolder.underPhoto.setImageBitmap(bitmap);
                viewHolder.photo.setImageBitmap(bitmap);
                viewHolder.underPhoto.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // New pictures have no URL, so the bitmap is passed through
                        // MyApp.eventBus and no imgUrl extra is set.
                        MyApp.eventBus.postSticky(bitmap);
                        Intent intent = new Intent(EditBikeActivity.this, ImgActivity.class);
                        // The index sent here is the same one onActivityResult later splits into
                        // the URL range or the bitmap range.
                        intent.putExtra("deleteIndex", viewHolder.getAdapterPosition());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(EditBikeActivity.this, viewHolder.photo,
                                    AppUtils.getString(R.string.activity_photo_transition_name));
                            EditBikeActivity.this.startActivityForResult(intent, IMG_CODE, options.toBundle());
                        } else {
                            EditBikeActivity.this.startActivityForResult(intent, IMG_CODE);
                        }
                    }
                });

            } else {

                // The add cell clears both image views, because a recycled holder may still hold
                // an earlier picture.
                viewHolder.underPhoto.setImageBitmap(null);
                viewHolder.photo.setImageBitmap(null);

                viewHolder.underPhoto.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Prepares a new cache file on every tap, before the user picks camera or
                        // album. Without a file, only a dialog is shown.
                        photoUri = toUri(createImageFile());
                        if (photoUri == null)
                            AppUtils.showDialog(EditBikeActivity.this, R.string.upload_no_sdcard,
                                    R.string.alertdialog_got_it, null, -1, null, true);
                        else
                             new ActionSheetDialog(EditBikeActivity.this)
                                    .build()
                                    .setTitle(AppUtils.getString(R.string.add_bike_upload_method))
                                    .addItem(AppUtils.getString(R.string.add_bike_upload_method_camera), null,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onItemClick(int which) {
                                            launchCamera(CAMERA_CODE);
                                        }
                                    })
                                    .addItem(AppUtils.getString(R.string.add_bike_upload_method_album), null,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onItemClick(int which) {
                                            // Opens the gallery picker; its result comes back
                                            // under CHOOSE_FROM_ALBUM_CODE with the picked URI in
                                            // the data.
                                            Intent albumIntent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            EditBikeActivity.this.startActivityForResult(albumIntent, CHOOSE_FROM_ALBUM_CODE);
                                        }
                                    }).show();
                    }
                });
            }
        }

        /**
         * Holds the two stacked image views of item_img: underPhoto receives clicks and photo
         * serves as the transition element.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {

            ImageView underPhoto, photo;

            public ImageViewHolder(View v) {
                super(v);

                underPhoto = (ImageView)v.findViewById(R.id.photo_under);
                photo = (ImageView)v.findViewById(R.id.photo);
            }
        }
    }
}
