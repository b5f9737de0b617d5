/*
 * Shows a bitmap and, while drawing is on, turns finger strokes into a mask through which a
 * box-blurred copy of that bitmap is painted over it; eraser strokes cut holes in the mask so the
 * original shows again. Touch events build the current Stroke, which joins a static undo list when
 * the finger lifts; undo and redo move strokes between that list and a redo list, and each new
 * stroke empties the redo list. onDraw blurs the bitmap once and caches the result until the image
 * or the radius changes. It then composites mask and blur in an offscreen layer.
 */
package dhn.test.android.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows an image and lets the finger paint a blurred copy of it over the original. Strokes made
 * in eraser mode lay the original back. The strokes form an undo stack and a redo stack, which
 * outlive one screen.
 */
public class ColorSplashImageView extends ImageView {
    /**
     * Static, so every instance, and any created later, shares the same strokes; they stay until
     * clearPath empties both lists.
     */
    private static final ArrayList<Stroke> paths = new ArrayList<>();
    private static final ArrayList<Stroke> undonePaths = new ArrayList<>();

    public boolean isEraser = false;
    private boolean isDraw = false;
    private boolean isBlur = false;
    private boolean showCircle = false;
    /**
     * Stroke width in pixels for new strokes; the cursor circle uses half of it as its radius.
     */
    private int brushSize;
    private int featherRadius = 0;
    /**
     * Added to the finger's y for both the stroke and the cursor circle, so the painted point can
     * sit away from the finger: an offset of 100 with the finger at y 30 paints at y 130.
     */
    private int cursorOffset = 0;
    private int blurRadius;
    /**
     * Cached blur of the displayed bitmap; null means onDraw must build it again the next time it
     * needs it.
     */
    private Bitmap blurred;
    /**
     * The stroke under the finger; it is drawn live but joins the undo list only when the finger
     * lifts.
     */
    private Stroke current;
    private float fingerX, fingerY;
    private final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSplashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC_IN keeps the blurred pixels only where the layer already holds alpha from the
        // strokes.
        blurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(Color.WHITE);
    }

    public void setIsDraw(boolean isDraw) {
        this.isDraw = isDraw;
    }

    public void setBlur(boolean isBlur) {
        this.isBlur = isBlur;
    }

    public void setPixelAndBlurRadius(int radius) {
        blurRadius = radius;
        // Dropping the cache makes the next draw blur again with the new radius.
        blurred = null;
    }

    public void setEraser(boolean isEraser) {
        this.isEraser = isEraser;
    }

    public void setBrushSize(int size) {
        brushSize = size;
    }

    public void setFeatherRadius(int radius) {
        featherRadius = radius;
    }

    public void setCursorOffset(int offset) {
        cursorOffset = offset;
    }

    public void setShowCircle(boolean show) {
        showCircle = show;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The cached blur was made from the previous bitmap.
        blurred = null;
        super.setImageBitmap(bm);
    }

    public int getPathsSize() {
        return paths.size();
    }

    public int getUndonePathsSize() {
        return undonePaths.size();
    }

    public void onClickUndo() {
        if (!paths.isEmpty()) {
            // Moves the most recent stroke onto the redo list; an empty list does nothing.
            undonePaths.add(paths.remove(paths.size() - 1));
            invalidate();
        }
    }

    public void onClickRedo() {
        if (!undonePaths.isEmpty()) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            invalidate();
        }
    }

    public void onClickReset() {
        clearPath();
    }

    public void clearPath() {
        paths.clear();
        undonePaths.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres the cursor circle until the first touch moves it.
        fingerX = w / 2f;
        fingerY = h / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDraw) {
            // Returning false lets the touch reach other handlers, and the cursor position is left
            // as it was.
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        float y = fingerY + cursorOffset;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(brushSize, featherRadius, isEraser);
                current.path.moveTo(fingerX, y);
                // The zero-length segment after moveTo makes a tap leave a round dot, because of
                // the round cap.
                current.path.lineTo(fingerX, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // current is null if the down event was not taken here, such as when drawing was
                // switched on in the middle of a gesture.
                if (current != null) {
                    current.path.lineTo(fingerX, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    paths.add(current);
                    // Any new stroke discards the redo history.
                    undonePaths.clear();
                    current = null;
                }
                break;
        }
        // Redraws after every event, which also moves the cursor circle.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layer is skipped when blur is off, when the drawable is not a BitmapDrawable, or
        // when there are no strokes.
        if (isBlur && getDrawable() instanceof BitmapDrawable && (!paths.isEmpty() || current != null)) {
            if (blurred == null) {
                // Blurs in the bitmap's own pixel space; drawing it with the image matrix below
                // lines it up with the scaled image on screen.
                blurred = blur(((BitmapDrawable) getDrawable()).getBitmap(), blurRadius);
            }
            // The strokes build a mask in a layer of their own; the blurred image then fills it.
            int layer = canvas.saveLayer(null, null);
            for (Stroke stroke : paths) {
                // Later strokes act on what earlier ones laid: an eraser stroke's DST_OUT removes
                // mask already drawn, so list order decides the result.
                canvas.drawPath(stroke.path, stroke.paint);
            }
            if (current != null) {
                canvas.drawPath(current.path, current.paint);
            }
            canvas.drawBitmap(blurred, getImageMatrix(), blurPaint);
            // Restoring composites the masked blur over the original that super.onDraw drew.
            canvas.restoreToCount(layer);
        }
        if (showCircle) {
            canvas.drawCircle(fingerX, fingerY + cursorOffset, brushSize / 2f, circlePaint);
        }
    }

    /** A box blur of the given radius, one pass along the rows and one down the columns. */
    private static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // rows holds the result of the horizontal pass.
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows first: h lines of w pixels, step 1, starting w apart. Then columns: w lines of h
        // pixels, step w, starting 1 apart, written back into pixels.
        blurLines(pixels, rows, h, w, 1, w, radius);
        blurLines(rows, pixels, w, h, w, 1, radius);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with the radius pixels on either side of it along a line of n pixels,
     * step apart; lines start next apart. Past the ends, the end pixel repeats.
     */
    private static void blurLines(int[] in, int[] out, int lines, int n, int step, int next, int radius) {
        // Window width; radius 1 gives 3.
        int d = 2 * radius + 1;
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * next;
            Arrays.fill(sum, 0);
            for (int k = -radius; k <= radius; k++) {
                // Seeds the window around pixel 0; with radius 1 this adds in[0] twice and in[1]
                // once, since index -1 clamps to 0.
                add(sum, in[start + clamp(k, n) * step], 1);
            }
            for (int i = 0; i < n; i++) {
                // Division binds before shift, so each channel is averaged and truncated to 0–255,
                // then packed back as ARGB.
                out[start + i * step] = sum[0] / d << 24 | sum[1] / d << 16 | sum[2] / d << 8 | sum[3] / d;
                // Slides the window one place by dropping the pixel at i - radius and adding the
                // one at i + radius + 1, so each output costs the same whatever the radius. With
                // radius 1 on a, b, c, the first output is (2a+b)/3 and the sum then becomes a+b+c
                // for the second.
                add(sum, in[start + clamp(i - radius, n) * step], -1);
                add(sum, in[start + clamp(i + radius + 1, n) * step], 1);
            }
        }
    }

    private static int clamp(int i, int n) {
        // Indices below 0 map to 0, and those past the end map to n - 1.
        return Math.max(0, Math.min(n - 1, i));
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            // c from 0 to 3 picks alpha, red, green, blue, high byte first; sign -1 takes a pixel
            // out of the window.
            sum[c] += sign * (pixel >>> (24 - 8 * c) & 0xff);
        }
    }

    /** One stroke with the size, feather and mode it was drawn with. */
    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stroke(int size, int feather, boolean eraser) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (feather > 0) {
                // Softens the stroke's edge over the feather radius in pixels; 0 keeps a hard
                // edge.
                paint.setMaskFilter(new BlurMaskFilter(feather, BlurMaskFilter.Blur.NORMAL));
            }
            if (eraser) {
                // Clears the mask under this stroke so the original shows through.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }
        }
    }
}
