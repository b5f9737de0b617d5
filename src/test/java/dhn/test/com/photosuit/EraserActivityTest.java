/*
 * Robolectric tests that drive EraserActivity through its views and compare pictures. open writes
 * a 200x100 checkerboard PNG, and start launches the screen on its file URI, waits while the
 * progress dialog shows, and drains the main looper. Each test then sends touches, captures the
 * painting view with render before and after, and measures the difference with change. Blurring
 * mixes black and white squares to grey, so a blurred spot differs strongly in red, while an
 * untouched one differs by 0.
 */
package dhn.test.com.photosuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import dhn.test.android.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {

    /** Starts the screen on a 200x100 checkerboard of 4-pixel black and white squares. */
    static ActivityController<EraserActivity> open() throws Exception {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Squares alternate every 4 pixels: (0,0) gives 0 + 0 = 0, black; (5,2) gives 1 +
                // 0 = 1, white.
                image.setPixel(x, y, (x / 4 + y / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return start("file://" + file.getAbsolutePath());
    }

    static ActivityController<EraserActivity> start(String path) throws Exception {
        // The screen reads the image location from the eraser_path extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class).putExtra("eraser_path", path);
        // setup runs the activity through create, start, resume and becoming visible.
        ActivityController<EraserActivity> controller = Robolectric.buildActivity(EraserActivity.class, intent).setup();
        // The image loads while the progress dialog shows, so the test waits for the dialog to
        // close.
        idleWhile(() -> ShadowDialog.getLatestDialog().isShowing());
        // A last idle runs layout and drawing work posted once loading ended.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper for up to 5 seconds while busy holds, as background work ends. */
    static void idleWhile(BooleanSupplier busy) throws InterruptedException {
        // 500 rounds of 10 ms bound the wait at about 5 seconds; the loop stops as soon as busy
        // turns false.
        for (int i = 0; i < 500 && busy.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are local to the view; down and event time are the same moment.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A horizontal stroke on the painting view from x1 to x2 at height y. */
    static void stroke(Activity activity, float x1, float x2, float y) {
        // Down, one move and up make a single stroke of one straight segment.
        View view = activity.findViewById(R.id.paintingImageView);
        touch(view, MotionEvent.ACTION_DOWN, x1, y);
        touch(view, MotionEvent.ACTION_MOVE, x2, y);
        touch(view, MotionEvent.ACTION_UP, x2, y);
    }

    static Bitmap render(Activity activity) {
        return Utils.getCacheBitMap(activity.findViewById(R.id.paintingImageView));
    }

    /** The largest change in red over the 5x5 pixels around (x, y): 0 untouched, over 80 blurred. */
    static int change(Bitmap before, Bitmap after, int x, int y) {
        // Compares only red from x-2 to x+2 and y-2 to y+2, so x and y must lie at least 2 pixels
        // inside both bitmaps or getPixel throws.
        int max = 0;
        for (int i = x - 2; i <= x + 2; i++) {
            for (int j = y - 2; j <= y + 2; j++) {
                max = Math.max(max, Math.abs(Color.red(before.getPixel(i, j)) - Color.red(after.getPixel(i, j))));
            }
        }
        return max;
    }

    static void click(Activity activity, int id) {
        // performClick runs the click listener only if one is set.
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensImageFitCentredWithProgressWhileLoading() throws Exception {
        EraserActivity activity = open().get();
        View frame = activity.findViewById(R.id.layout_main_frame);
        View area = (View) frame.getParent();
        // Fit-centre scale: in a 400x300 area, min(2, 3) = 2 gives a 400x200 frame. A tolerance of
        // 1 allows for rounding.
        float scale = Math.min(area.getWidth() / 200f, area.getHeight() / 100f);
        assertEquals(Math.round(200 * scale), frame.getWidth(), 1);
        assertEquals(Math.round(100 * scale), frame.getHeight(), 1);
        assertEquals(frame.getWidth(), activity.findViewById(R.id.iv_back).getWidth());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startWithoutPathFinishesAndUnreadablePathHidesProgress() throws Exception {
        // Without the extra the screen is expected to finish at once.
        Activity noPath = Robolectric.buildActivity(EraserActivity.class).setup().get();
        assertTrue(noPath.isFinishing());

        // An unreadable file must close the progress dialog and keep the screen open.
        Activity unreadable = start("file:///no/such/photo.png").get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(unreadable.isFinishing());
    }

    @Test
    public void bannerShowsOnlineGoesOnDestroyAndStaysAwayOffline() throws Exception {
        ActivityController<EraserActivity> online = open();
        ViewGroup ad = online.get().findViewById(R.id.adLayout);
        assertEquals(1, ad.getChildCount());
        // Destroying the screen is expected to take its banner down.
        online.pause().stop().destroy();
        assertEquals(0, ad.getChildCount());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the connectivity check report offline, so the next screen should
        // add no banner.
        shadowOf(manager).setActiveNetworkInfo(null);
        ViewGroup offline = open().get().findViewById(R.id.adLayout);
        assertEquals(0, offline.getChildCount());
    }

    @Test
    public void blurStrokeBlursUnderItLeavesTheRestAndHidesPanelWhileDown() throws Exception {
        EraserActivity activity = open().get();
        Bitmap before = render(activity);
        View panel = activity.findViewById(R.id.frm_prop);
        View view = activity.findViewById(R.id.paintingImageView);

        touch(view, MotionEvent.ACTION_DOWN, 60, 80);
        // The settings panel hides while the finger is down and returns on lift.
        assertEquals(View.GONE, panel.getVisibility());
        touch(view, MotionEvent.ACTION_MOVE, 200, 80);
        touch(view, MotionEvent.ACTION_UP, 200, 80);
        assertEquals(View.VISIBLE, panel.getVisibility());

        Bitmap after = render(activity);
        // y 80 lies on the stroke and y 90 inside its width; y 10 and x 280 lie beyond the brush.
        assertTrue(change(before, after, 130, 80) > 80);
        assertTrue(change(before, after, 130, 90) > 80);
        assertEquals(0, change(before, after, 130, 10));
        assertEquals(0, change(before, after, 280, 80));
    }

    @Test
    public void eraserStrokeLaysTheOriginalBack() throws Exception {
        EraserActivity activity = open().get();
        Bitmap before = render(activity);
        stroke(activity, 40, 280, 80);
        // Eraser mode is expected to switch the icon to its on image.
        click(activity, R.id.ll_img_eraser);
        assertEquals(R.drawable.btn_eraser_on,
                shadowOf(((ImageView) activity.findViewById(R.id.img_eraser)).getDrawable()).getCreatedFromResId());
        // Erasing 160 to 280 over the first stroke leaves x 80 blurred and restores x 220.
        stroke(activity, 160, 280, 80);

        Bitmap after = render(activity);
        assertTrue(change(before, after, 80, 80) > 80);
        assertEquals(0, change(before, after, 220, 80));
    }

    @Test
    public void brushSizeIsKeptAcrossARestart() throws Exception {
        ActivityController<EraserActivity> first = open();
        SeekBar size = first.get().findViewById(R.id.seekbar_eraser_size);
        size.setProgress(35);
        // Calling the stop-tracking listener by hand stands in for the user lifting the thumb, and
        // the assertions after the restart expect the size to be stored at that point.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        first.pause().stop().destroy();

        EraserActivity activity = open().get();
        assertEquals(35, ((SeekBar) activity.findViewById(R.id.seekbar_eraser_size)).getProgress());
        Bitmap before = render(activity);
        // A stroke that starts and ends at one point leaves a round dot.
        stroke(activity, 160, 160, 80);
        Bitmap after = render(activity);
        // Size 35 + 15 = 50: a dot 25 pixels in radius.
        assertTrue(change(before, after, 160, 80 + 20) > 80);
        assertEquals(0, change(before, after, 160, 80 + 30));
    }

    @Test
    public void cursorOffsetMovesTheStroke() throws Exception {
        EraserActivity activity = open().get();
        ((SeekBar) activity.findViewById(R.id.seekbar_cursor_offset)).setProgress(400);
        Bitmap before = render(activity);
        stroke(activity, 60, 260, 30);
        Bitmap after = render(activity);
        assertTrue(change(before, after, 160, 130) > 80);
        assertEquals(0, change(before, after, 160, 30));
    }

    @Test
    public void blurDensityPanelTogglesAndFeatherSoftensEdges() throws Exception {
        EraserActivity activity = open().get();
        // Opening the blur-density panel swaps the size seek bars for the blur ones.
        click(activity, R.id.ll_img_BlurDensity_eraser);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_Eraser_Seekbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_Blur_Seekbar).getVisibility());

        ((SeekBar) activity.findViewById(R.id.seekbar_feather)).setProgress(50);
        Bitmap before = render(activity);
        stroke(activity, 60, 260, 80);
        Bitmap after = render(activity);
        // The default brush is 50 + 15 = 65 wide: its hard edge lies 32 pixels from the line.
        int soft = change(before, after, 160, 80 + 36);
        assertTrue(soft > 0 && soft < 80);

        // A second click closes the panel again.
        click(activity, R.id.ll_img_BlurDensity_eraser);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_Blur_Seekbar).getVisibility());
    }

    @Test
    public void undoRedoResetChangePictureAndButtons() throws Exception {
        EraserActivity activity = open().get();
        View undo = activity.findViewById(R.id.ll_img_undo);
        View redo = activity.findViewById(R.id.ll_img_redo);
        View reset = activity.findViewById(R.id.ll_img_reset);
        // Buttons carry listeners only while there is something to undo, redo or reset.
        assertFalse(undo.hasOnClickListeners() || redo.hasOnClickListeners() || reset.hasOnClickListeners());

        Bitmap before = render(activity);
        stroke(activity, 60, 260, 80);
        Bitmap blurred = render(activity);
        assertTrue(undo.hasOnClickListeners() && reset.hasOnClickListeners());
        assertFalse(redo.hasOnClickListeners());

        // After undo the picture matches the start, redo becomes clickable and undo does not.
        undo.performClick();
        assertEquals(0, change(before, render(activity), 160, 80));
        assertTrue(redo.hasOnClickListeners() && reset.hasOnClickListeners());
        assertFalse(undo.hasOnClickListeners());

        // Redo brings back exactly the blurred picture.
        redo.performClick();
        assertEquals(0, change(blurred, render(activity), 160, 80));
        assertTrue(undo.hasOnClickListeners());
        assertFalse(redo.hasOnClickListeners());

        // Reset clears both stacks, so all three buttons lose their listeners.
        reset.performClick();
        assertEquals(0, change(before, render(activity), 160, 80));
        assertFalse(undo.hasOnClickListeners() || redo.hasOnClickListeners() || reset.hasOnClickListeners());
    }

    @Test
    public void saveWritesThePictureAndReturnsItsPath() throws Exception {
        // imageArray is static and shared between tests, so it is cleared first so that this save
        // lands at index 0.
        LocalBaseActivity.imageArray.clear();
        EraserActivity activity = open().get();
        Bitmap before = render(activity);
        stroke(activity, 60, 260, 80);
        File blocked = new File(activity.getFilesDir(), "0.png");
        // A folder named 0.png makes writing the file fail; the screen must then stay open and
        // record nothing.
        blocked.mkdirs();
        click(activity, R.id.ll_img_save);
        idleWhile(() -> ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(LocalBaseActivity.imageArray.isEmpty());

        blocked.delete();
        click(activity, R.id.ll_img_save);
        // Once the folder is gone the save succeeds and the screen finishes.
        idleWhile(() -> !activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file's path comes back in the result under eraser_path and is also stored in
        // imageArray.
        String path = shadowOf(activity).getResultIntent().getStringExtra("eraser_path");
        assertTrue(path.endsWith("/0.png"));
        assertEquals(path, LocalBaseActivity.imageArray.get(0));
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path));
        // The saved picture is blurred on the stroke and unchanged at y 10.
        assertTrue(change(before, saved, 160, 80) > 80);
        assertEquals(0, change(before, saved, 160, 10));
    }
}
