/*
 * Builds a dialog holding only a spinner. It has no title and cannot be cancelled by the user, so
 * code must dismiss it. The spinner is tinted with color through SRC_IN, and the transparent
 * window background leaves just the spinner visible.
 */
package dhn.test.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A borderless dialog holding an indeterminate spinner tinted in the given colour. */
public class MaterialProgressDialog extends Dialog {
    public MaterialProgressDialog(Context context, int color) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        setContentView(spinner);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
