/*
 * onCreate decodes the source, crops and scales it once, keeps the result in clipped and shows it.
 * Confirm passes the output Uri to save, which writes the held bitmap. save then finishes the
 * screen whether or not the write worked, so the caller can tell success from failure only by the
 * result code.
 */
package com.belderen.sdkx4b.cropImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the image at extra "uri" to "outputX" by "outputY" pixels (the centre part of the image
 * with that aspect ratio, scaled) and shows it. Confirm writes it as JPEG to "outputUri" and returns
 * RESULT_OK. Without size extras the image keeps its size.
 */
public class ClipImageActivity extends BaseActivity {

    /**
     * Longest side the source is decoded at, so large camera photos fit in memory.
     */
    private static final float MAX_SOURCE_LENGTH = 1280;

    /**
     * Set in onCreate before the confirm listener exists, so save can rely on it.
     */
    private Bitmap clipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        pageName = "caijian";

        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_clip_image));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(ClipImageActivity.this);
            }
        });

        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra("uri");
        Bitmap bitmap = source == null ? null : AppUtils.decodeScaledBitmap(getContentResolver(), source, MAX_SOURCE_LENGTH);
        // A missing uri extra and a failed decode end the same way: a toast, finish, and no
        // confirm listener is set.
        if (bitmap == null) {
            AppUtils.showCenterToast(R.string.clip_image_load_fail);
            finish();
            return;
        }
        // Without size extras the output equals the decoded size, so scale is 1 and the crop
        // covers the whole image.
        clipped = clip(bitmap, intent.getIntExtra("outputX", bitmap.getWidth()),
                intent.getIntExtra("outputY", bitmap.getHeight()));
        ((ImageView) findViewById(R.id.clip_image)).setImageBitmap(clipped);

        findViewById(R.id.confirm).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                save((Uri) getIntent().getParcelableExtra("outputUri"));
            }
        });
    }

    private static Bitmap clip(Bitmap source, int outputX, int outputY) {
        // Taking the larger ratio keeps the source rectangle inside the image. For example,
        // 1280x960 to 200x200 gives scale 0.2083 and a 960x960 rectangle at left 160, top 0.
        float scale = Math.max((float) outputX / source.getWidth(), (float) outputY / source.getHeight());
        int width = Math.round(outputX / scale);
        int height = Math.round(outputY / scale);
        int left = (source.getWidth() - width) / 2;
        int top = (source.getHeight() - height) / 2;
        // An outputX or outputY of 0 or less makes createBitmap throw IllegalArgumentException.
        Bitmap result = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + width, top + height),
                new Rect(0, 0, outputX, outputY), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    private void save(Uri outputUri) {
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(outputUri);
            clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Reached only when opening and compressing returned without an exception. A caught
            // exception leaves the default RESULT_CANCELED in place.
            setResult(RESULT_OK);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            AppUtils.showCenterToast(R.string.clip_image_save_fail);
        } finally {
            // out stays null if openOutputStream threw, so close is only tried on a stream that
            // was opened.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppUtils.finishWithAnim(this);
    }
}
