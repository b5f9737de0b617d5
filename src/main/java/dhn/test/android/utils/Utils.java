/*
 * Static helpers: int preferences kept in one private file, a connectivity check, rendering a view
 * into a bitmap, and writing a bitmap as a PNG into app storage.
 */
package dhn.test.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
    /**
     * Both pref methods open this one private file, so getPref reads back what setPref stored.
     */
    private static final String PREFS = "photosuit";

    public static int getPref(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void setPref(Context context, String key, int value) {
        // apply saves in the background and returns without waiting.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    /** Renders what the view draws into a bitmap of the view's size. */
    public static Bitmap getCacheBitMap(View view) {
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the bitmap as name.png into the app's files folder and returns its absolute path. */
    public static String SaveFinalEffectImage(Context context, Bitmap bitmap, String name) throws IOException {
        File file = new File(context.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 changes nothing. An existing file of that
            // name is overwritten. If the file cannot be opened, for instance because a folder has
            // that name, the IOException reaches the caller and the stream is still closed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
