/*
 * Reads the images named in imageFileNames from the image directory and turns each into an
 * eight-colour bitmap, plus two helpers that enlarge a bitmap threefold. loadAllImages passes each
 * name to decryptBitmap and appends the results to the shared LedApplication.borderGraphics list.
 */
package com.ixvitia.android.xlgwifiled.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.service.XLGLedInitService;

import java.util.ArrayList;

public class ImageUtils {
    private static final String imageDir = XLGLedInitService.BMPS_DIR;
    // 16-byte key for decoding the bundled images
    private static final byte[] decryptKey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    /**
     * loadAllImages reads these in this order, so positions in LedApplication.borderGraphics
     * follow this array.
     */
    public static final String imageFileNames[] = new String[]{"cf_1.bmp", "cf_2.bmp", "cf_2_1.bmp", "cf_2_2.bmp",
            "cf_2_3.bmp", "cf_2_4.bmp", "cf_3.bmp", "cf_3_1.bmp", "cf_3_2.bmp", "cf_4.bmp", "cf_4_1.bmp", "cf_5.bmp",
            "cf_5_1.bmp", "cf_5_2.bmp", "cf_5_3.bmp", "cf_5_4.bmp", "cf_8.bmp", "cf_8_1.bmp", "cf_10.bmp", "cf_11.bmp",
            "cf_15.bmp", "cf_16.bmp", "cf_16_1.bmp", "cf_rgb_1.bmp", "cf_rgb_11.bmp", "cf_rgb_7_0.bmp", "cf_rgb_7_1.bmp",
            "cf_rgb_7_2.bmp", "cf_rgb_7_3.bmp", "cf_rgb_8_0.bmp"};

    /**
     * Places three copies side by side at x = 0, w and 2w; e.g. a 10x4 source gives a 30x4 result.
     */
    public static Bitmap tileThreeTimes(Bitmap srcBmp) {
        Bitmap bmp = null;
        int width = srcBmp.getWidth() * 3;
        int height = srcBmp.getHeight();
        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);

        int srcWidth = srcBmp.getWidth();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < 3; i++) {
            canvas.drawBitmap(srcBmp, i * srcWidth, 0, paint);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);
        return bmp;
    }

    /**
     * Scales both axes by 3 with filtering, so a 16x8 source becomes 48x24.
     */
    public static Bitmap scaleThreeTimes(Bitmap srcBmp) {
        Matrix matrix = new Matrix();
        matrix.setScale(3, 3);
        return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
    }

    /**
     * Returns null when the file cannot be decoded or any exception occurs; on success the source
     * bitmap is recycled and a new ARGB_8888 bitmap of the same size returned.
     */
    public static Bitmap decryptBitmap(String fileName) {
        Bitmap srcBmp, dstBmp = null;
        try {
            String filePath = imageDir + "/" + fileName;
            srcBmp = BitmapFactory.decodeFile(filePath);
            if (srcBmp != null) {
                int width = srcBmp.getWidth();
                int height = srcBmp.getHeight();
                byte decoded;
                byte pixColor;
                int index;
                // Each channel becomes one bit: red 1, green 2, blue 4, set when the channel is at
                // least 50; e.g. (200, 30, 60) gives 5.
                int threshold = 50;
                Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        index = y * width + x;
                        int pixel = srcBmp.getPixel(x, y);
                        int red = Color.red(pixel);
                        int green = Color.green(pixel);
                        int blue = Color.blue(pixel);
                        if (red >= threshold) {
                            pixColor = 1;
                        } else {
                            pixColor = 0;
                        }
                        if (green >= threshold) {
                            pixColor = (byte) (pixColor | 2);
                        }
                        if (blue >= threshold) {
                            pixColor = (byte) (pixColor | 4);
                        }
                        // The bits are inverted first, e.g. 5 becomes ~5; only the low three bits
                        // of the result are read below.
                        pixColor = (byte) ~pixColor;
                        // Java binds + tighter than ^, so the value XORed in is the product of the
                        // key bytes at x and y + 1 (both masked to 0–15) plus index + 1, where
                        // index counts pixels row by row.
                        decoded = (byte) (pixColor ^ (decryptKey[(x) & 0x0f] * decryptKey[(y + 1) & 0x0f]) + (index + 1));
                        // Each low bit turns its channel fully on or off, so the output holds only
                        // eight colours.
                        int bitRed = ((decoded & 0x01) != 0) ? 0xff : 0x0;
                        int bitGreen = ((decoded & 0x02) != 0) ? 0xff : 0x0;
                        int bitBlue = ((decoded & 0x04) != 0) ? 0xff : 0x0;
                        resultBmp.setPixel(x, y, Color.rgb(bitRed, bitGreen, bitBlue));
                    }
                }

                srcBmp.recycle();
                dstBmp = resultBmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dstBmp;
    }

    /**
     * Runs only while borderGraphics is null; at the first failed image it stops, leaving the list
     * non-null with just the images before it, so later calls add nothing.
     */
    public static void loadAllImages() {
        if (LedApplication.borderGraphics == null) {
            LedApplication.borderGraphics = new ArrayList<Bitmap>();
            int imageCount = imageFileNames.length;
            for (int i = 0; i < imageCount; i++) {
                String fileName = imageFileNames[i];
                Bitmap bmp = decryptBitmap(fileName);
                if (bmp == null) {
                    Logger.error("DecryptImageUtils", "decryptImage failed...");
                    return;
                }
                LedApplication.borderGraphics.add(bmp);
            }
        }
    }
}
