/*
 * Draws a scaled preview of the LED text onto a SurfaceView from a separate thread. surfaceCreated
 * starts that thread. run checks needsRedraw every 1.5 seconds and, when it is set, clears it and
 * draws one frame. Each frame reads the text, font, size, colour, effect, speed, alignment and
 * direction from static LedApplication fields. It then renders with LedBitmapRenderer, scales the
 * result to the view and places it on a gray background. A local broadcast receiver for the
 * refresh action is registered at construction; release unregisters it and stops the thread.
 */
package com.ixvitia.android.wifiled.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.config.EffectTable;
import com.ixvitia.android.wifiled.control.FontManager;
import com.ixvitia.android.wifiled.control.LedBitmapRenderer;

public class LedPreview extends SurfaceView implements Runnable, SurfaceHolder.Callback {

    private final String TAG = "LedPreview";

    /**
     * Poll interval of run, so a redraw request can wait up to 1.5 seconds.
     */
    private final int refreshIntervalMillis = 1500;

    /**
     * Loop condition for run; release and surfaceCreated set it to end the current thread.
     */
    private boolean isStopped;

    /**
     * The last scaled frame, kept so release can recycle it.
     */
    private Bitmap previewBitmap;

    private SurfaceHolder surfaceHolder;
    private Canvas canvas;

    private Paint paint;
    private Context context;
    private PreviewRefreshReceiver refreshReceiver;

    private Typeface typeface;

    private String text;

    private Thread drawThread;

    /**
     * Starts true in every constructor, so the first pass of run draws. run clears it before
     * drawing, so a request made during a draw causes another draw.
     */
    boolean needsRedraw;

    /**
     * Surface size from surfaceChanged, zero until then; it is used for both scaling and centring.
     */
    private int viewWidth;
    private int viewHeight;

    public LedPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        needsRedraw = true;
        text = "";
        init(context);
    }

    public LedPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.needsRedraw = true;
        this.text = "";
        init(context);
    }

    public LedPreview(Context context) {
        super(context);
        needsRedraw = true;
        text = "";
        init(context);
    }

    private void init(Context context) {

        this.context = context;
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        setKeepScreenOn(true);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setupRefreshReceiver(context);
    }

    private void setupRefreshReceiver(Context context) {
        refreshReceiver = new PreviewRefreshReceiver(this);

        IntentFilter filter = new IntentFilter();
        // Only this action is delivered to the receiver.
        filter.addAction("com.ixvitia.android.wifiled.ui.LedPreview.REFRESH_PREVIEW_IMMEDIATELY");

        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, filter);
    }

    private void drawPreview() {
        // Text and typeface are reloaded before each frame so that changed settings appear.
        loadTypeface();
        try {

            canvas = surfaceHolder.lockCanvas();
            canvas.save();
            canvas.drawColor(android.graphics.Color.GRAY);

            previewBitmap = renderBitmap();

            if (previewBitmap != null) {
                // Wide frames are centred vertically, and also horizontally when narrower than the
                // view; otherwise they start at x 0. Tall frames sit at the top. Example: a
                // 300x100 frame in a 600x400 view is drawn at (150, 150).
                if (previewBitmap.getWidth() >= previewBitmap.getHeight()) {
                    if (previewBitmap.getWidth() < viewWidth) {
                        canvas.drawBitmap(previewBitmap, viewWidth / 2 - previewBitmap.getWidth() / 2, viewHeight / 2 - previewBitmap.getHeight() / 2, paint);
                    } else {
                        canvas.drawBitmap(previewBitmap, 0, viewHeight / 2 - previewBitmap.getHeight() / 2, paint);
                    }
                } else {
                    if (previewBitmap.getWidth() < viewWidth) {
                        canvas.drawBitmap(previewBitmap, viewWidth / 2 - previewBitmap.getWidth() / 2, 0, paint);
                    } else {
                        canvas.drawBitmap(previewBitmap, 0, 0, paint);
                    }
                }
            }
            canvas.restore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {

                // Posting in finally keeps the surface from being left locked after a failed draw.
                surfaceHolder.unlockCanvasAndPost(canvas);
                canvas = null;
            }
        }

    }

    private void loadTypeface() {

        text = LedApplication.ledText;
        if (LedApplication.fontNames != null) {
            // An index past the end of fontNames falls back to the first font. typeface keeps its
            // previous value when there are no names or the name is null.
            int fontPosition = getFont();
            if (fontPosition > LedApplication.fontNames.size() - 1) {
                fontPosition = 0;
            }
            String fontName = (String) LedApplication.fontNames.get(fontPosition);
            if (fontName != null) {
                typeface = FontManager.getInstance().getTypeface(fontName);
            }
        }

    }

    private Bitmap renderBitmap() {
        Bitmap ledFrameBitmap = null;
        // Nothing is rendered, and null is returned, until both screen sizes are non-zero.
        if (LedApplication.screenWidth != 0 && LedApplication.screenHeight != 0) {
            int realHorizontalAlign = LedApplication.horizontalAlign;
            int realVerticalAlign = LedApplication.verticalAlign;
            int ledWidth = LedApplication.screenWidth;
            int ledHeight = LedApplication.screenHeight;

            // rotated screen: swap the sizes and the alignments
            if (LedApplication.direction == 1) {

                ledWidth = LedApplication.screenHeight;
                ledHeight = LedApplication.screenWidth;
                // The horizontal setting becomes the vertical one unchanged. The vertical setting
                // becomes the horizontal one with 0 and 2 swapped. Any other value maps to 1.
                switch (LedApplication.horizontalAlign) {
                    case 0:
                        realVerticalAlign = 0;
                        break;
                    case 2:
                        realVerticalAlign = 2;
                        break;
                    default:
                        realVerticalAlign = 1;
                        break;
                }

                switch (LedApplication.verticalAlign) {
                    case 0:
                        realHorizontalAlign = 2;
                        break;
                    case 2:
                        realHorizontalAlign = 0;
                        break;
                    default:
                        realHorizontalAlign = 1;
                        break;
                }
            }
            ledFrameBitmap = new LedBitmapRenderer(text, ledWidth, ledHeight, LedApplication.effectIndex, LedApplication.speedIndex, LedApplication.colorIndex, typeface, getFontSize(), LedApplication.textStyle, realHorizontalAlign, realVerticalAlign, LedApplication.direction).render();

            if (ledFrameBitmap != null) {
                Matrix matrix = new Matrix();
                int w = ledFrameBitmap.getWidth();
                int h = ledFrameBitmap.getHeight();
                float scale = 0.0f;
                // Small frames are scaled to fill half of the relevant view side, larger ones 80%.
                // Example: a 64x16 frame with viewHeight 400 has 16 < 200, so scale = 200 / 16 =
                // 12.5, giving 800x200.
                if (w >= h) {
                    if (h < viewHeight / 2) {
                        scale = viewHeight * 0.5f / h;
                    } else {
                        scale = viewHeight * 0.8f / h;
                    }
                } else {
                    // On a rotated screen, tall frames scale their width against the view height
                    // and turn -90 degrees about their centre, so they display wide.
                    if (LedApplication.direction == 1) {
                        if (w < viewHeight / 2) {
                            scale = viewHeight * 0.5f / w;
                        } else {
                            scale = viewHeight * 0.8f / w;
                        }
                        matrix.setRotate(-90f, w / 2, h / 2);
                    } else {
                        if (w < viewWidth / 2) {
                            scale = viewWidth * 0.5f / w;
                        } else {

                            scale = viewWidth * 0.8f / w;
                        }
                    }
                }
                // postScale is applied after the rotation set above.
                matrix.postScale(scale, scale);

                Bitmap scaledBitmap = Bitmap.createBitmap(ledFrameBitmap, 0, 0, ledFrameBitmap.getWidth(), ledFrameBitmap.getHeight(), matrix, true);
                // The unscaled frame is recycled once the scaled copy exists.
                ledFrameBitmap.recycle();
                return scaledBitmap;
            }
        }
        return null;
    }

    private int getColor() {

        return EffectTable.colors[LedApplication.colorIndex];
    }

    private int getDelayTime() {

        return EffectTable.delayTimes[LedApplication.speedIndex];
    }

    private int getFont() {
        return LedApplication.fontIndex;
    }

    private int getFontSize() {
        return LedApplication.fontSize;
    }

    private int getSpecialEffects() {

        return EffectTable.specialEffects[LedApplication.effectIndex];
    }

    /**
     * Each step is guarded by a null check and then cleared, so repeated calls do nothing further.
     */
    public void release() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;

        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }

        if (drawThread != null) {
            // The flag is set before the interrupt so the loop ends whether the thread is sleeping
            // or checking its condition.
            isStopped = true;
            drawThread.interrupt();
            drawThread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (!isStopped) {

                if (needsRedraw) {

                    needsRedraw = false;
                    drawPreview();
                }

                // An interrupt during this sleep throws InterruptedException, which ends the loop.
                Thread.sleep(refreshIntervalMillis);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // A recreated surface first stops any earlier thread, so only one drawing thread runs per
        // view.
        if (drawThread != null) {
            isStopped = true;
            drawThread.interrupt();
            drawThread = null;
        }

        isStopped = false;
        drawThread = new Thread(this);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
