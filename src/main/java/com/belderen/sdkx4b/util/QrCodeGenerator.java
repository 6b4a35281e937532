/*
 * Builds a QR code bitmap. ZXing encodes the content at the requested size, the blank border is
 * cropped, dark modules become opaque black and light ones stay transparent. An optional logo is
 * then drawn over the centre at one fifth of the width.
 */
package com.belderen.sdkx4b.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.Map;

public final class QrCodeGenerator {

    /**
     * 1. 将 content 编码生成二维码的位图, 并去掉四周白边
     * 2. 若有 LOGO, 将其缩放后叠加到二维码中间
     */
    public static Bitmap generateQrCode(String content, Bitmap logoBitmap, int qrWidth) throws WriterException {
        // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊而导致识别失败
        Map<EncodeHintType, String> hints = new Hashtable<>();
        // UTF-8 is set so content beyond ASCII is encoded as UTF-8 rather than in the writer's
        // default.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, qrWidth, qrWidth, hints);

        // The first row holding a dark module gives the margin, which is taken as equal on all
        // four sides. For qrWidth 300 and the first dark row at y = 20, the result is 260 by 260.
        // If no dark module is found, the margin is 0.
        int margin = -1;
        for (int y = 0; y < qrWidth; y++) {
            boolean blackDetected = false;

            for (int x = 0; x < qrWidth; x++) {
                if (matrix.get(x, y)) {
                    margin = y;
                    blackDetected = true;
                    break;
                }
            }

            if (blackDetected) {
                break;
            }
        }
        if (margin < 0) {
            margin = 0;
        }
        int width = qrWidth - (2 * margin);
        int height = qrWidth - (2 * margin);

        // 二维矩阵转为一维像素数组,也就是一直横着排了
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x + margin, y + margin)) {
                    // Entries left at 0 are fully transparent in ARGB, so only dark modules show.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return logoBitmap != null ? overlayLogo(bitmap, logoBitmap) : bitmap;
    }

    private static Bitmap overlayLogo(Bitmap bottomBitmap, Bitmap topBitmap) {
        if (bottomBitmap == null) { // 底层位图不存在 直接返回null
            return null;
        }
        if (topBitmap == null) { // 顶层位图不存在 只返回底层位图
            return bottomBitmap;
        }

        int bottomWidth = bottomBitmap.getWidth();
        int bottomHeight = bottomBitmap.getHeight();
        int topWidth = topBitmap.getWidth();
        int topHeight = topBitmap.getHeight();
        if (bottomWidth == 0 || bottomHeight == 0) {
            return null;
        }
        if (topWidth == 0 || topHeight == 0) {
            return bottomBitmap;
        }
        // LOGO 缩放到底图宽度的 1/5
        float scale = bottomWidth * 1f / 5 / topWidth;

        Bitmap newBitmap = Bitmap.createBitmap(bottomWidth, bottomHeight,
                Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
        try {
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bottomBitmap, 0f, 0f, null);
            // Scaling about the centre keeps the logo centred. Its left edge at 80 maps to 130 +
            // 0.52 × (80 − 130) = 104 and its right edge at 180 to 156, so it spans 52 pixels in
            // the middle.
            canvas.scale(scale, scale, bottomWidth / 2, bottomHeight / 2);
            canvas.drawBitmap(topBitmap, (bottomWidth - topWidth) / 2, (bottomHeight - topHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            newBitmap = null;
            e.getStackTrace();
        }

        return newBitmap;
    }
}
