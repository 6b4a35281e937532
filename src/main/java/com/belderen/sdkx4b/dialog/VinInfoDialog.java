/*
 * Runs a three-page wizard in a non-cancelable dialog: page 1 takes a VIN, page 2 chooses
 * guarantee or none, and page 3 collects up to six camera photos before submitting. createDialog,
 * or initDefault, which calls it with orderId -1, must run before show(); it inflates the views,
 * wires each page's listeners and sets up one ValueAnimator that resizes the shared root height at
 * each page change. With a real order id, VIN edits and submits go to HttpManager calls; with -1
 * the results are posted as a FaceOrderEvent and ChooseProductActivity is started. The host
 * activity must forward onActivityResult here so camera shots (request 1) and deletions from
 * PhotoActivity (request 2) update the photos list the adapter reads.
 */
package com.belderen.sdkx4b.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.ChooseProductActivity;
import com.belderen.sdkx4b.activity.PhotoActivity;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 绑定车架号
 *
 */
public class VinInfoDialog {
    private Display display;
    private View rootLayout;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout step3Layout;
    private TextView closeButton;
    private TextView passButton;
    private TextView step1CompanyText;
    private TextView step2CompanyText;
    private TextView step3CompanyText;
    public EditText vinInput;
    private ImageView vinClearButton;
    private FrameTextView step1NextButton;
    private ImageView step2BackButton;
    private TextView guaranteeButton;
    private TextView noGuaranteeButton;
    private FrameTextView step2NextButton;
    private ImageView step3BackButton;
    private RecyclerView photoList;
    private FrameTextView submitButton;

    private Dialog dialog;
    private Handler messageHandler;
    private ViewGroup.LayoutParams contentLayoutParams;
    private PhotoAdapter photoAdapter;

    /**
     * Current page, 1 to 3; setCompanyText and the page-3 layout listener read it to decide
     * whether to act.
     */
    private int step = 1;
    /**
     * One animator is reused for every page change; its update listener, added in createDialog,
     * writes each animated value into the root height.
     */
    private ValueAnimator heightAnimator = new ValueAnimator();
    private boolean hasGuarantee;
    /**
     * Shared with PhotoAdapter and, through its static field, PhotoActivity; bitmaps removed from
     * it are recycled.
     */
    private List<Bitmap> photos = new ArrayList<>();
    /**
     * Created on the first tap of the add cell and reused afterwards, so every capture writes to
     * the same file and is decoded before the next one.
     */
    private Uri cameraImageUri;
    /**
     * -1 selects the default flow with no server calls; any other value is sent with each
     * HttpManager request.
     */
    private int orderId;
    private EventActivity activity;

    public VinInfoDialog(EventActivity activity) {
        this.activity = activity;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Set from the input only by goToStep3 and cleared by the pass button; the photo minimum in
     * updateSubmitState depends on it.
     */
    private String vin;

    /**
     * Default flow (orderId -1). Unlike createDialog alone, it shows a close button that also
     * finishes the host activity.
     */
    public VinInfoDialog initDefault() {
        VinInfoDialog dialog = createDialog(-1);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VinInfoDialog.this.dialog.dismiss();
                VinInfoDialog.this.activity.finish();
            }
        });
        return dialog;
    }

    public VinInfoDialog createDialog(int orderId){
        this.orderId = orderId;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_user_info, null);
        rootLayout = view.findViewById(R.id.layout_bg);
        step1Layout = (LinearLayout) view.findViewById(R.id.step1);
        step2Layout = (LinearLayout) view.findViewById(R.id.step2);
        step3Layout = (LinearLayout) view.findViewById(R.id.step3);
        closeButton = (TextView) view.findViewById(R.id.close);
        passButton = (TextView) view.findViewById(R.id.pass);
        step1CompanyText = (TextView) view.findViewById(R.id.step1_company_and_reimburse);
        step2CompanyText = (TextView) view.findViewById(R.id.step2_company_and_reimburse);
        step3CompanyText = (TextView) view.findViewById(R.id.step3_company_and_reimburse);
        vinInput = (EditText) view.findViewById(R.id.vin);
        vinClearButton = (ImageView) view.findViewById(R.id.vin_clear);
        step1NextButton = (FrameTextView) view.findViewById(R.id.step1_next);
        step2BackButton = (ImageView) view.findViewById(R.id.step2_back);
        guaranteeButton = (TextView) view.findViewById(R.id.guarantee);
        noGuaranteeButton = (TextView) view.findViewById(R.id.no_guarantee);
        step2NextButton = (FrameTextView) view.findViewById(R.id.step2_next);
        step3BackButton = (ImageView) view.findViewById(R.id.step3_back);
        photoList = (RecyclerView) view.findViewById(R.id.photo_list);
        submitButton = (FrameTextView) view.findViewById(R.id.submit);

        initStep1Listeners();
        initStep2Listeners();
        initStep3Listeners();

        dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.setContentView(view);
        // Back presses and outside taps do not close the wizard; it closes only through explicit
        // dismiss calls.
        dialog.setCancelable(false);
        Point point = new Point();
        display.getSize(point);
        int width = (int) (point.x * 0.8);
        // The window is 80% of the screen width, e.g. 1440 px gives 1152 px.
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // 删除上次的图片
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // createPhotoFile is used here only to locate the cache image directory, which is
                // then deleted with all earlier camera shots; when storage is not mounted it
                // returns null and nothing is deleted.
                File photoFile = createPhotoFile();
                if (photoFile != null) {
                    AppUtils.deleteRecursively(photoFile.getParentFile());
                }
            }
        });

        // The root's own layout params are edited in place, so setting height and requesting
        // layout resizes the panel.
        contentLayoutParams = rootLayout.getLayoutParams();
        // Page 1 is measured up front because it has not been laid out yet and getHeight would
        // still return 0.
        contentLayoutParams.height = measureHeight(step1Layout);
        heightAnimator.setInterpolator(new DecelerateInterpolator());
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final ViewGroup.LayoutParams params = contentLayoutParams;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (int) animation.getAnimatedValue();
                rootLayout.requestLayout();
            }
        });
        heightAnimator.setDuration(300);

        return this;
    }

    private int measureHeight(View view) {
        // An UNSPECIFIED spec in both directions gives the view's natural size, ignoring the
        // dialog width.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    private void initStep1Listeners() {
        // Used as a debounce: message 1 binds the space-stripped VIN to the order, and every text
        // change first removes any pending message so only the latest edit is sent.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        HttpManager.bindVin(orderId, vinInput.getText().toString().replace(" ", ""));
                        break;
                }
            }
        };
        vinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    vinClearButton.setVisibility(View.GONE);
                } else {
                    vinClearButton.setVisibility(View.VISIBLE);
                }
                String vin = s.toString().replace(" ", "");
                messageHandler.removeMessages(1);
                // Lengths count characters without spaces. At 15 the bind is sent at once; from 11
                // to 14 it waits 1000 ms, so typing the 12th character within a second of the 11th
                // cancels the first delayed bind and restarts the wait. Below 11, Next is disabled
                // and the company text is cleared.
                if (vin.length() == 15) {
                    step1NextButton.setEnabled(true);
                    if (orderId != -1) {
                        setCompanyText(AppUtils.getString(R.string.dialog_user_info_step_company_querying));
                        messageHandler.sendEmptyMessage(1);
                    }
                } else if (vin.length() >= 11) {
                    step1NextButton.setEnabled(true);
                    if (orderId != -1) {
                        setCompanyText(AppUtils.getString(R.string.dialog_user_info_step_company_querying));
                        messageHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else {
                    step1NextButton.setEnabled(false);
                    if (orderId != -1) {
                        setCompanyText(null);
                    }
                }
                // Writing the formatted text back re-enters this watcher; once the text already
                // matches its format the nested call writes nothing more, and this outer call then
                // moves the cursor to the end.
                String formatStr = AppUtils.formatSpacedString(vin);
                if (!formatStr.equals(s.toString())) {
                    vinInput.setText(formatStr);
                    if (formatStr.length() <= 18) {
                        vinInput.setSelection(formatStr.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        vinClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing re-runs the text watcher, which hides this button, disables Next and
                // cancels any pending bind.
                vinInput.setText(null);
                vinInput.requestFocus();
            }
        });
        step1NextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // With an order id, the VIN is sent to the server and the result decides what
                // happens next. In the default flow the wizard goes straight to page 3.
                if (orderId != -1) {
                    activity.showLoading();
                    HttpManager.updateVin(orderId, vinInput.getText().toString().replace(" ", ""));
                } else {
                    goToStep3(false);
                }
            }
        });
        passButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clearing the input lets the watcher reset Next and the pending bind; nulling vin
                // drops the photo minimum to one.
                vinInput.setText(null);
                vin = null;
                setCompanyText(null);
                // Resets the guarantee choice to none, the same default page 2 starts with.
                noGuaranteeButton.performClick();

                step = 3;
                // step is set to 3 before animating, so once the animation ends the page-3 layout
                // listener keeps the root matched to page 3.
                heightAnimator.setIntValues(contentLayoutParams.height, step3Layout.getHeight());
                heightAnimator.start();
                AppUtils.hideWithAnimation(step1Layout, R.anim.translate_out_to_left_dec, View.INVISIBLE);
                AppUtils.showWithAnimation(step3Layout, R.anim.translate_in_from_right_dec);

                updateSubmitState();
            }
        });
    }

    /**
     * Stores the spaced-stripped VIN and jumps from page 1 to page 3. When warnUnreimbursable is
     * true, it also shows a dialog built from the unreimbursable content string.
     */
    public void goToStep3(boolean warnUnreimbursable){
        // The VIN is stored without spaces, the same form the bind and update calls send.
        vin = vinInput.getText().toString().replace(" ", "");
        step = 3;
        heightAnimator.setIntValues(contentLayoutParams.height, step3Layout.getHeight());
        heightAnimator.start();
        AppUtils.hideWithAnimation(step1Layout, R.anim.translate_out_to_left_dec, View.INVISIBLE);
        AppUtils.showWithAnimation(step3Layout, R.anim.translate_in_from_right_dec);

        // Re-evaluated here because the photo minimum depends on the vin just stored.
        updateSubmitState();
        if (warnUnreimbursable) {
            AppUtils.showDialog(activity, R.string.dialog_user_info_unreimbursable_dialog_content, R.string.alertdialog_pos, null, -1, null, false);
        }
    }

    private void initStep2Listeners() {
        guaranteeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasGuarantee = true;
                guaranteeButton.setBackgroundResource(R.drawable.bg_border_orange);
                noGuaranteeButton.setBackgroundResource(R.drawable.bg_border_dfdfdf);
                step2NextButton.setEnabled(true);
            }
        });
        noGuaranteeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasGuarantee = false;
                guaranteeButton.setBackgroundResource(R.drawable.bg_border_dfdfdf);
                noGuaranteeButton.setBackgroundResource(R.drawable.bg_border_orange);
                step2NextButton.setEnabled(true);
            }
        });
        // Starts with no guarantee selected, so page 2's Next is enabled even if the user never
        // chooses.
        noGuaranteeButton.performClick();

        step2BackButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                step = 1;
                // Going back animates the root from its current height to page 1's laid-out
                // height.
                heightAnimator.setIntValues(contentLayoutParams.height, step1Layout.getHeight());
                heightAnimator.start();
                AppUtils.hideWithAnimation(step2Layout, R.anim.translate_out_to_right_dec, View.INVISIBLE);
                AppUtils.showWithAnimation(step1Layout, R.anim.translate_in_from_left_dec);
            }
        });
        step2NextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                step = 3;
                heightAnimator.setIntValues(contentLayoutParams.height, step3Layout.getHeight());
                heightAnimator.start();
                AppUtils.hideWithAnimation(step2Layout, R.anim.translate_out_to_left_dec, View.INVISIBLE);
                AppUtils.showWithAnimation(step3Layout, R.anim.translate_in_from_right_dec);

                updateSubmitState();
            }
        });
    }

    private void initStep3Listeners() {
        GridLayoutManager lm = new GridLayoutManager(activity, 3);
        photoAdapter = new PhotoAdapter(activity);
        photoList.setLayoutManager(lm);
        photoList.addItemDecoration(new GridSpacingDecoration(15, 15));
        photoList.setAdapter(photoAdapter);

        // While page 3 shows and no page change is animating, the root follows page 3's height,
        // e.g. adding a third photo makes four grid items, a second row appears and the panel
        // grows with it.
        step3Layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (step == 3 && !heightAnimator.isRunning()) {
                    contentLayoutParams.height = step3Layout.getHeight();
                    rootLayout.requestLayout();
                }
            }
        });

        step3BackButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                step = 1;
                heightAnimator.setIntValues(contentLayoutParams.height, step1Layout.getHeight());
                heightAnimator.start();
                AppUtils.hideWithAnimation(step3Layout, R.anim.translate_out_to_right_dec, View.INVISIBLE);
                AppUtils.showWithAnimation(step1Layout, R.anim.translate_in_from_left_dec);
            }
        });
        submitButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // With an order, the VIN (null after the pass button), the guarantee flag and the
                // photo JSON go to the server while loading is shown.
                if (orderId != -1) {
                    activity.showLoading();
                    HttpManager.submitRepairOrder(orderId, vin, hasGuarantee, buildPhotosJson());
                } else {
                    Intent intent = new Intent(activity, ChooseProductActivity.class);
                    intent.putExtra("face_order", true);
                    // The event is posted before the next screen starts, so its data must still be
                    // available when that screen looks for it.
                    MyApp.eventBus.postSticky(new FaceOrderEvent(vin, hasGuarantee, buildPhotosJson()));
                    AppUtils.startActivity(activity, intent);
                }
            }
        });
    }

    /**
     * Joins each photo's base64 string from AppUtils.bitmapToBase64 in single quotes,
     * comma-separated inside brackets, trimming the last comma: two photos give ['a','b']. It
     * relies on at least one photo being held, which updateSubmitState requires before enabling
     * submit.
     */
    public String buildPhotosJson() {
        String batchImages = "";
        for (int i = 0; i < photos.size(); i++) {
            batchImages += ("'" + AppUtils.bitmapToBase64(photos.get(i), 60) + "',");
        }
        return "[" + batchImages.substring(0, batchImages.length() - 1) + "]";
    }

    /**
     * Builds a time-stamped .JPEG path in the cache image directory, creating the directory if
     * needed but not the file; returns null when external storage is not mounted.
     */
    private File createPhotoFile() {
        String state = Environment.getExternalStorageState();
        File dir = null;
        String saveDir = AppConfig.cacheImageDir;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String cachePath = saveDir + System.currentTimeMillis() + ".JPEG";
            return new File(cachePath);
        }
        return null;
    }

    private Uri fileToUri(File photoFile) {
        if (photoFile != null) {
            return Uri.fromFile(photoFile);
        }
        return null;
    }

    private void startCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write its image to this file, which onActivityResult reads
        // back through the same Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Must be called from the host activity's onActivityResult. Request 1 is a camera shot;
     * request 2 with result 1 is a deletion chosen in PhotoActivity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ContentResolver cr = null;
                InputStream boundsStream = null;
                InputStream is = null;
                try {
                    BitmapFactory.Options option = new BitmapFactory.Options();
                    cr = activity.getContentResolver();
                    // Two passes: the first reads only the dimensions, so the second can decode
                    // with a sample size instead of loading a large shot at full size.
                    boundsStream = cr.openInputStream(cameraImageUri);
                    option.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(boundsStream, null, option);
                    int imageWidth = option.outWidth;
                    int imageHeight = option.outHeight;

                    // E.g. a 4000x3000 shot gives 4000 / 1280 = 3.125, truncated to 3; shots under
                    // 1280 px on the long side give 0, raised to 1. The decoder may round this
                    // down to a power of two, so the rescale below still caps the long side at
                    // 1280.
                    int sampleSize = (int) (Math.max(imageWidth, imageHeight) / 1280f);
                    if (sampleSize <= 0) {
                        sampleSize = 1;
                    }
                    option.inJustDecodeBounds = false;
                    option.inSampleSize = sampleSize;// 隔K个样本只读取一个
                    is = cr.openInputStream(cameraImageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
                    // A shot that is no image adds nothing.
                    if (bitmap == null) {
                        return;
                    }

                    // E.g. a 2000x1500 decode gives scale 1280 / 2000 = 0.64 and a 1280x960
                    // bitmap; the larger original is recycled.
                    int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    boolean needScale = maxSize > 1280;
                    if (needScale) {
                        float scale = 1280 / (float) maxSize;
                        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                        bitmap.recycle();
                        bitmap = resizeBitmap;
                    }
                    photos.add(bitmap);
                    // Below six photos the add cell moves down one slot and a single insert is
                    // reported; the sixth photo takes the add cell's slot, so the count stays 6
                    // and a full refresh is used.
                    if (photos.size() < 6) {
                        photoAdapter.notifyItemInserted(photos.size() - 1);
                    } else {
                        photoAdapter.notifyDataSetChanged();
                    }
                    updateSubmitState();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (boundsStream != null) {
                            boundsStream.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 2 && resultCode == 1) {
            // The index comes from PhotoActivity; -1 or any index outside the list is ignored.
            int index = data.getIntExtra("deleteIndex", -1);
            if (index >= 0 && index < photos.size()) {
                Bitmap bitmap = photos.remove(index);
                bitmap.recycle();
                // With 6 photos, removing any one brings the add cell back in the last slot, so
                // the count stays 6 and a full refresh is used.
                if (photos.size() != 5) {
                    photoAdapter.notifyItemRemoved(index);
                } else {
                    photoAdapter.notifyDataSetChanged();
                }
            }
            updateSubmitState();
        }
    }

    private void updateSubmitState() {
        // Without a VIN (default flow with an empty input or the pass button) one photo is enough;
        // with a VIN three are needed.
        int minPhotoCount = TextUtils.isEmpty(vin) ? 1 : 3;
        if (photos.size() >= minPhotoCount) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    public void setCompanyText(String text) {
        // Acts only on page 1, so query results that arrive after leaving it leave the labels
        // unchanged; all three pages' labels get the same text.
        if (step == 1) {
            step1CompanyText.setText(text);
            step2CompanyText.setText(text);
            step3CompanyText.setText(text);
        }
    }

    public void show() {
        // The dialog is shown only while the host activity is not finishing.
        if (!(activity instanceof Activity) || !activity.isFinishing()) {
            dialog.show();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Carries the wizard results to the product selection screen in the default flow.
     */
    public static class FaceOrderEvent {
        public String vin;
        public boolean guarantee;
        public String photosJson;

        public FaceOrderEvent(String vin, boolean guarantee, String photosJson) {
            this.vin = vin;
            this.guarantee = guarantee;
            this.photosJson = photosJson;
        }
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Both spacings are converted from dp to px once, in the constructor.
         */
        int horizontalSpacing;
        int verticalSpacing;

        public GridSpacingDecoration(float horizontalSpacingDp, float verticalSpacingDp) {
            this.horizontalSpacing = AppUtils.dp2px(horizontalSpacingDp);
            this.verticalSpacing = AppUtils.dp2px(verticalSpacingDp);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The horizontal gap is split so each of the three cells gives up the same 2/3 of it:
            // with 45 px, column 0 gets right 30, column 1 gets 15 and 15, column 2 gets left 30,
            // making both gaps 45 px and all cells equal width.
            if (position % 3 == 0) {
                outRect.left = 0;
                outRect.right = horizontalSpacing * 2 / 3;
            } else if (position % 3 == 1) {
                outRect.left = horizontalSpacing * 1 / 3;
                outRect.right = horizontalSpacing * 1 / 3;
            } else if (position % 3 == 2) {
                outRect.left = horizontalSpacing * 2 / 3;
                outRect.right = 0;
            }
            outRect.top = 0;
            // Every row but the last gets bottom spacing: with 5 items the last row index is (5 -
            // 1) / 3 = 1, so positions 0 to 2 get it and positions 3 and 4 do not.
            if (position / 3 < (state.getItemCount() - 1) / 3) {
                outRect.bottom = verticalSpacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private LayoutInflater inflater;

        public PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            int size = photos.size() + 1;
            // One extra cell for adding a photo, capped at 6, so with six photos there is no add
            // cell.
            return size <= 6 ? size : 6;
        }

        @Override
        public VinInfoDialog.PhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, int position) {
            // Positions below the photo count show a photo; the position after them is the add
            // cell.
            if (position < photos.size()) {
                holder.bitmap = photos.get(position);
                holder.photoImage.setImageBitmap(holder.bitmap);
                holder.clickView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // PhotoActivity gets the same list, not a copy; the shown index comes from
                        // indexOf so it follows the holder's bitmap rather than a bound position
                        // that may be stale.
                        PhotoActivity.photos = photos;
                        Intent i = new Intent(activity, PhotoActivity.class);
                        i.putExtra("showIndex", photos.indexOf(holder.bitmap));
                        activity.startActivityForResult(i, 2);
                        activity.overridePendingTransition(R.anim.alpha_in, 0);
                    }
                });
            } else {
                holder.photoImage.setImageBitmap(null);
                holder.clickView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Without mounted storage no file can be made, so a notice is shown and
                        // the camera is not started.
                        if (cameraImageUri == null) {
                            cameraImageUri = fileToUri(createPhotoFile());
                            if (cameraImageUri == null) {
                                AppUtils.showDialog(activity, R.string.upload_no_sdcard, R.string.alertdialog_got_it, null, -1, null, true);
                                return;
                            }
                        }
                        startCamera(1);
                    }
                });
            }
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {

            Bitmap bitmap;
            View clickView;

            ImageView photoImage;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                clickView = itemView.findViewById(R.id.click);
                photoImage = (ImageView) itemView.findViewById(R.id.photo);
            }
        }

    }

}
