/*
 * Lets the user photograph a list of goods in a three-column grid, then submits them with the
 * current location as an order. onCreate merges the goods list from the intent with photos kept in
 * the static cache from an earlier instance, and onDestroy writes the list back to that cache.
 * Grid cells start the camera or open GoodPhotoActivity for a shot photo, and onActivityResult
 * decodes the shot or applies a deletion. After each change, updateSureButton keeps the submit
 * button disabled while any mandatory slot lacks a photo. On submit, photos are grouped into
 * counted goods, shown in GoodSubmitDialog, and sent through HttpManager; onEventMainThread
 * handles two reply codes.
 */
package com.belderen.sdkx4b.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.belderen.sdkx4b.AppConfig;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.GoodSubmitDialog;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShootGoodActivity extends EventActivity {
    /**
     * Upper bound on grid cells; getItemCount hides the trailing add cell once the photos would
     * need more than this many cells.
     */
    private int maxPhotos = 9;
    /**
     * One entry per slot; goods slots come from the intent, and entries with goodsId 0 are extra
     * photos the user added. Bitmaps held here are recycled when their entry is removed or
     * replaced.
     */
    private List<GoodPhoto> photos;
    /**
     * Slot that the pending camera result should fill, or null when the result should be appended
     * as a new extra photo.
     */
    private GoodPhoto currentPhoto;
    /**
     * Camera output file, created on the first capture and reused for every later one, so each
     * shot overwrites the previous file after it has been decoded.
     */
    private Uri photoUri;
    private FrameTextView sureButton;
    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;
    private GoodSubmitDialog submitDialog;

    /**
     * Carries the list from a destroyed instance to the next onCreate, bitmaps included.
     */
    public static List<GoodPhoto> cachedPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoot_good);

        // A missing extra ends the activity before any view or listener is set up.
        List<GoodPhoto> photos = (List<GoodPhoto>) getIntent().getSerializableExtra("goodPhotos");
        if (photos == null) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finish();
        } else {
            // A cached photo refills the first empty slot with the same goodsId. An extra photo
            // (goodsId 0) is appended on the first inner pass. If it cannot be placed, including
            // when the intent list is empty, its bitmap is recycled.
            if (cachedPhotos != null) {
                for (GoodPhoto cachedPhoto : cachedPhotos) {
                    boolean placed = false;
                    for (GoodPhoto photo : photos) {
                        if (cachedPhoto.goodsId == photo.goodsId && photo.photo == null) {
                            photo.photo = cachedPhoto.photo;
                            placed = true;
                            break;
                        } else if (cachedPhoto.goodsId == 0) {
                            // Adding to the list being iterated is only safe because the loop
                            // breaks right after.
                            photos.add(cachedPhoto);
                            placed = true;
                            break;
                        }
                    }
                    if (!placed && cachedPhoto.photo != null) {
                        cachedPhoto.photo.recycle();
                        cachedPhoto.photo = null;
                    }
                }
            }

            // The local list shadows the field until here; the views read the field, so it must be
            // set before they are created.
            this.photos = photos;
            findViews();
            setupRecycler();
            setupListeners();
        }
    }

    private void findViews() {
        sureButton = (FrameTextView) findViewById(R.id.sure);
        photoList = (RecyclerView) findViewById(R.id.photo_list);
    }

    private void setupRecycler() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_shoot_good));
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        photoAdapter = new PhotoAdapter(this);
        photoList.setLayoutManager(layout);
        photoList.addItemDecoration(new GridSpacingItemDecoration(10f, 10f));
        photoList.setAdapter(photoAdapter);
        // Runs before the dialog is built so the button state already reflects any restored
        // photos.
        updateSureButton();
        submitDialog = new GoodSubmitDialog(this).build();
    }

    private void setupListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ShootGoodActivity.this);
            }
        });

        sureButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Groups photos by goodsId: for example, ids [5, 5, 7, 0] give goods 5 with count
                // 2 and goods 7 with count 1. Slots whose photo is empty still count.
                final List<Content> contents = new ArrayList<>();
                // 转换Content
                for (GoodPhoto photo : photos) {
                    boolean counted = false;
                    for (Content content : contents) {
                        if (content.getGoodsId() == photo.goodsId) {
                            content.setGoodsCount(content.getGoodsCount() + 1);
                            counted = true;
                            break;
                        }
                    }
                    // 不添自定义商品
                    if (!counted && photo.goodsId != 0) {
                        contents.add(new Content(photo.goodsId, photo.goodsName, 1, photo.price, null, null, false));
                    }
                }

                submitDialog.setContents(contents).setOnSubmitListener(new GoodSubmitDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit() {
                        // Builds "id|count" pairs joined by commas, such as "5|2,7|1".
                        String contentStr = "";
                        for (int i = 0; i < contents.size(); i++) {
                            Content content = contents.get(i);
                            contentStr += content.getGoodsId() + "|" + content.getGoodsCount() + ",";
                        }
                        // The trailing comma is cut only when at least one pair was written, so an
                        // empty list stays "".
                        contentStr = TextUtils.isEmpty(contentStr) ? contentStr : contentStr.substring(0, contentStr.length() - 1);

                        MyApp.eventBus.post(new BusEvent(1008, true));
                        // 获取当前位置（上传位置信息）
                        AMapLocation aMapLocation = UpdateLatLongService.lastLocation;
                        // Without a last known location, the order is not sent; the user is shown
                        // a dialog that can open the system location settings.
                        if (aMapLocation == null) {
                            AppUtils.showDialog(ShootGoodActivity.this,
                                    R.string.main_wait_location, R.string.main_dialog_location_pos,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    },
                                    R.string.alertdialog_got_it, null, true);
                        } else {
                            // Removes the province-plus-city prefix from the full address. If that
                            // leaves nothing, the full address is used, then a fixed
                            // unknown-address string.
                            String address = aMapLocation.getAddress().replace(aMapLocation.getProvince() + aMapLocation.getCity(), "");
                            if (TextUtils.isEmpty(address)) {
                                address = aMapLocation.getAddress();
                            }
                            if (TextUtils.isEmpty(address)) {
                                address = AppUtils.getString(R.string.unknow_address);
                            }

                            // Wraps each encoded photo in single quotes and joins them into a
                            // bracketed list, such as "['a','b']". It becomes "[]" when no slot
                            // has a bitmap.
                            String orderPhotos = "";
                            for (int i = 0; i < photos.size(); i++) {
                                Bitmap photo = photos.get(i).photo;
                                if (photo == null) continue;
                                String base64 = AppUtils.bitmapToBase64(photo, 60) + "'";
                                orderPhotos = orderPhotos + "'" + base64 + ",";
                            }
                            orderPhotos = TextUtils.isEmpty(orderPhotos) ? orderPhotos : orderPhotos.substring(0, orderPhotos.length() - 1);
                            orderPhotos = "[" + orderPhotos + "]";

                            showLoading();
                            HttpManager.submitLocationOrder(aMapLocation.getLongitude(), aMapLocation.getLatitude(), address, aMapLocation.getCityCode(),
                                    null, orderPhotos, contentStr);
                        }
                    }
                }).show();
            }
        });

    }

    @Override
    public void onEventMainThread(BusEvent event) {
        boolean stop = false;
        // Codes 111 and 112 are consumed here and report stop as true to handleEvent; every other
        // code passes through with stop false.
        switch (event.getCode()) {
            case 111: {
                submitDialog.getDialog().dismiss();
                // Code 111 carries an OrderModel whose id, price and message are forwarded to the
                // payment QR screen.
                OrderModel order = (OrderModel) event.getData();
                Intent intent = new Intent(ShootGoodActivity.this, PayQrcodeActivity.class);
                intent.putExtra("orderId", order.getOrderId());
                intent.putExtra("orderPrice", order.getOrderPrice());
                intent.putExtra("orderMessage", order.getMessage());
                AppUtils.startActivity(this, intent);
                stop = true;
                break;
            }
            // Code 112 carries a plain message string shown in a dialog.
            case 112: {
                AppUtils.showDialog(this,
                        (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                stop = true;
                break;
            }
        }
        handleEvent(event, stop);
    }

    /**
     * Returns null when external storage is not mounted, which callers turn into the no-storage
     * dialog.
     */
    private File createImageFile() {
        File f = null;
        String status = Environment.getExternalStorageState();
        String cachePath = AppConfig.cacheImageDir;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File folder = new File(cachePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Plain string concatenation, so the file sits inside the folder only if cacheImageDir
            // ends with a path separator.
            f = new File(cachePath + System.currentTimeMillis() + ".JPEG");
        }
        return f;
    }

    private Uri toUri(File f) {
        return f != null ? Uri.fromFile(f) : null;
    }

    /**
     * The camera writes the full-size image to photoUri rather than returning it in the result
     * intent, so photoUri must be set before this call.
     */
    private void launchCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                InputStream boundsStream = null;
                InputStream pixelStream = null;
                try {
                    // 解析Bitmap，尺寸最大1280
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    boundsStream = getContentResolver().openInputStream(photoUri);
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(boundsStream, null, opt);
                    // The bounds pass reads only the size. The ratio is truncated, so any image
                    // whose longest side is under 2560 gives 0 or 1 and is decoded at full size.
                    // For example, 4000x3000 gives 3.
                    int ratio = (int) (Math.max(opt.outWidth, opt.outHeight) / 1280.0F);
                    int inSampleSize = ratio > 0 ? ratio : 1;
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = inSampleSize;
                    // A second stream is opened because the bounds pass has already consumed the
                    // first.
                    pixelStream = getContentResolver().openInputStream(photoUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(pixelStream, null, opt);
                    // An empty or undecodable file gives no bitmap; the shot boundsStream not added.
                    if (bitmap == null) {
                        AppUtils.showCenterToast(R.string.data_obtain_fail);
                        return;
                    }
                    int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
                    // Power-of-two sampling can leave the longest side above 1280, so scale
                    // exactly. For example, 2000x1500 times 0.64 gives 1280x960. The sampled
                    // bitmap boundsStream recycled once the scaled copy exists.
                    if (max > 1280) {
                        float scale = 1280.0F / max;
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                    // When currentPhoto is null, the result comes from the add cell; otherwise it
                    // fills the slot that was tapped.
                    if (currentPhoto == null) { // 新增
                        photos.add(new GoodPhoto(bitmap));
                        // 如果还没到最大图片数量，只更新最后一个Item
                        if (photos.size() < maxPhotos) {
                            photoAdapter.notifyItemInserted(photos.size() - 1);
                        } else {
                            // Reaching the limit replaces the add cell at that position with the
                            // new photo rather than inserting a cell. For example, going from 8
                            // photos to 9 keeps the count at 9 cells, so a full refresh is needed.
                            photoAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // The slot's earlier bitmap, if any, is not recycled here.
                        currentPhoto.photo = bitmap;
                        photoAdapter.notifyDataSetChanged();
                    }
                    updateSureButton();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    AppUtils.showCenterToast(R.string.data_obtain_fail);
                } finally {
                    try {
                        if (boundsStream != null) boundsStream.close();
                        if (pixelStream != null) pixelStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 2 && resultCode == 1) {
            int deleteIndex = data.getIntExtra("deleteIndex", -1);
            if (deleteIndex >= 0 && deleteIndex < photos.size()) {
                final GoodPhoto removed;
                // Extra photos are removed entirely, while goods slots stay in the grid with their
                // bitmap cleared so they can be shot again.
                if (photos.get(deleteIndex).goodsId == 0) {
                    removed = photos.remove(deleteIndex);
                    // The 10 ms delay lets the grid stop drawing the bitmap before it is recycled.
                    photoList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (removed.photo != null) {
                                removed.photo.recycle();
                                removed.photo = null;
                            }
                        }
                    }, 10);
                    // 如果之前是最大图片数量，就整体刷新
                    if (photos.size() != maxPhotos - 1) {
                        photoAdapter.notifyItemRemoved(deleteIndex);
                    } else {
                        photoAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Recycled later, as above, once the cell no longer draws it.
                    final Bitmap deleted = photos.get(deleteIndex).photo;
                    photos.get(deleteIndex).photo = null;
                    photoAdapter.notifyDataSetChanged();
                    photoList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleted.recycle();
                        }
                    }, 10);
                }
            }
            updateSureButton();
        }
    }

    /**
     * Only mandatory slots matter; extra photos and optional goods never block submission.
     */
    private void updateSureButton() {
        for (GoodPhoto photo : photos) {
            if (photo.mandatory && photo.photo == null) {
                sureButton.setEnabled(false);
                return;
            }
        }
        sureButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the list, bitmaps included, for the next instance. If the intent had no list, this
        // stores null.
        cachedPhotos = photos;
    }

    /**
     * Serializable so a list of these can travel as the "goodPhotos" intent extra.
     */
    static class GoodPhoto implements Serializable {
        int goodsId; // 若为0，表示其他图片
        boolean mandatory; // 是否为必填
        String goodsName;
        float price;
        String spec;
        Bitmap photo;

        public GoodPhoto(int goodsId, String goodsName, float price, String spec, Bitmap photo, boolean mandatory) {
            this.goodsId = goodsId;
            this.goodsName = goodsName;
            this.price = price;
            this.spec = spec;
            this.photo = photo;
            this.mandatory = mandatory;
        }

        /**
         * Builds an extra photo: goodsId stays 0 and mandatory stays false.
         */
        public GoodPhoto(Bitmap photo) {
            this.photo = photo;
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        private LayoutInflater inflater;

        public PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_good_photo, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, int position) {
            // Positions past the list are the add cell, which exists only while getItemCount
            // leaves room for it.
            if (position < photos.size()) {
                final GoodPhoto photo = photos.get(position);
                final Bitmap bitmap = photo.photo;
                if (bitmap != null) {
                    holder.frameImage.setBackground(null);
                    holder.frameImage.setImageBitmap(bitmap);
                    holder.photoImage.setImageBitmap(bitmap);
                } else {
                    holder.frameImage.setBackgroundResource(R.drawable.good_photo_empty);
                    holder.frameImage.setImageBitmap(null);
                    holder.photoImage.setImageBitmap(null);
                }
                // The listener captures the bitmap as it was at bind time, so a cell acts on the
                // state shown when it was last refreshed.
                holder.frameImage.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (bitmap == null) { // 未拍照
                            // 生成图片文件
                            if (photoUri == null) {
                                photoUri = toUri(createImageFile());
                                if (photoUri == null) {
                                    AppUtils.showDialog(ShootGoodActivity.this, R.string.upload_no_sdcard, R.string.alertdialog_got_it, null, -1, null, true);
                                    return;
                                }
                            }
                            // Records the slot so onActivityResult writes the shot into it instead
                            // of appending.
                            currentPhoto = photo;
                            launchCamera(1);
                        } else { // 已拍照
                            // The photo goes to the next screen as a sticky event; the adapter
                            // position goes as deleteIndex, which comes back in the result.
                            MyApp.eventBus.postSticky(photo);
                            Intent intent = new Intent(ShootGoodActivity.this, GoodPhotoActivity.class);
                            intent.putExtra("deleteIndex", holder.getAdapterPosition());
                            // The scene transition on the photo view is only used from Lollipop
                            // on; earlier versions start the screen without it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                                        ShootGoodActivity.this, holder.photoImage, AppUtils.getString(R.string.activity_photo_transition_name));
                                startActivityForResult(intent, 2, options.toBundle());
                            } else {
                                startActivityForResult(intent, 2);
                            }
                        }
                    }
                });
                if (photo.goodsId != 0) {
                    holder.nameText.setText(photo.spec + "(" + photo.goodsName + ")");
                } else {
                    holder.nameText.setText(R.string.activity_shoot_good_other_photo);
                }
                if (photo.mandatory) {
                    holder.nameText.setTextColor(AppUtils.getColor(R.color.theme_strong_darkgray));
                } else {
                    holder.nameText.setTextColor(AppUtils.getColor(R.color.theme_edittext_hint));
                }
            } else {
                holder.frameImage.setBackgroundResource(R.drawable.button_good_photo_add);
                holder.frameImage.setImageBitmap(null);
                holder.photoImage.setImageBitmap(null);
                holder.frameImage.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (photoUri == null) {
                            photoUri = toUri(createImageFile());
                            if (photoUri == null) {
                                AppUtils.showDialog(ShootGoodActivity.this, R.string.upload_no_sdcard, R.string.alertdialog_got_it, null, -1, null, true);
                                return;
                            }
                        }
                        // Clearing currentPhoto makes the result append a new extra photo.
                        currentPhoto = null;
                        launchCamera(1);
                    }
                });
                holder.nameText.setText(R.string.activity_shoot_good_other_photo);
                holder.nameText.setTextColor(AppUtils.getColor(R.color.theme_edittext_hint));
            }
        }

        @Override
        public int getItemCount() {
            // One cell per photo plus the add cell, unless that would exceed maxPhotos: 3 photos
            // give 4 cells and 9 photos give 9.
            int size = 1 + photos.size();
            return size > maxPhotos ? photos.size() : size;
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView frameImage;
            ImageView photoImage;
            TextView nameText;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                frameImage = (ImageView) itemView.findViewById(R.id.photo_under);
                photoImage = (ImageView) itemView.findViewById(R.id.photo);
                nameText = (TextView) itemView.findViewById(R.id.name);
            }
        }
    }

    /**
     * Spaces a three-column grid so that every column gives up the same total width and each gap
     * between columns equals the full horizontal spacing.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        int horizontalSpacing;
        int verticalSpacing;

        public GridSpacingItemDecoration(float horizontalSpacingDp, float verticalSpacingDp) {
            horizontalSpacing = AppUtils.dp2px(horizontalSpacingDp);
            verticalSpacing = AppUtils.dp2px(verticalSpacingDp);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Column insets are 0 and 2/3, 1/3 and 1/3, then 2/3 and 0. With a 30 px spacing, this
            // gives 0/20, 10/10 and 20/0, so both gaps are 30 px and each cell loses 20 px.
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
            // (itemCount - 1) / 3 is the index of the last row, so every other row gets a bottom
            // gap. With 7 items, positions 0 to 5 get one and position 6 does not.
            if (position / 3 < (state.getItemCount() - 1) / 3) {
                outRect.bottom = verticalSpacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }
}
