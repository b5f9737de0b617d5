package dhn.test.com.photosuit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import dhn.test.android.utils.Utils;

/**
 * Starts the eraser screen on the image given by -Dimage on a phone-sized screen and writes a
 * screenshot of its window to target/eraser-screen.png. Run: mvn -q test -Dtest=EraserLaunch -Dimage=photo.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EraserLaunch {
    @Test
    public void launch() throws Exception {
        File image = new File(System.getProperty("image")).getAbsoluteFile();
        Activity activity = EraserActivityTest.start("file://" + image).get();
        Bitmap screen = Utils.getCacheBitMap(activity.getWindow().getDecorView());
        File out = new File("target/eraser-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        View frame = activity.findViewById(R.id.layout_main_frame);
        System.out.println("Screenshot written to " + out + "; image frame " + frame.getWidth() + "x" + frame.getHeight());
    }
}
