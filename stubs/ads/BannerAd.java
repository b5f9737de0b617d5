package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: a plain strip that shows the
 * word "Ad", the number of the banner loaded and the clicks counted on it.
 */
public class BannerAd extends TextView {
    private int loaded;
    private int clicks;

    public BannerAd(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 16, 0, 16);
        setBackgroundColor(Color.rgb(255, 235, 59));
        setTextColor(Color.BLACK);
    }

    public void loadAd() {
        loaded++;
        show();
    }

    public void recordClick() {
        clicks++;
        show();
    }

    private void show() {
        setText("Ad " + loaded + " (" + clicks + " clicks)");
    }
}
