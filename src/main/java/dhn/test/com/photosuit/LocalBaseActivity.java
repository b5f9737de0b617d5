package dhn.test.com.photosuit;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import ads.BannerAd;
import dhn.test.android.progressview.MaterialProgressDialog;

/** Base of the app's screens: image loader set-up, the progress dialog and the ad banner. */
public class LocalBaseActivity extends Activity {
    /** Paths of the saved results, oldest first. */
    public static ArrayList<String> imageArray = new ArrayList<>();

    private MaterialProgressDialog progressDialog;
    private BannerAd banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    public Activity getActivity() {
        return this;
    }

    /** Shows a progress dialog with a spinner in the given colour, or dismisses the one shown. */
    public void setProgress(boolean show, int color) {
        if (show && progressDialog == null) {
            progressDialog = new MaterialProgressDialog(this, color);
            progressDialog.show();
        } else if (!show && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Puts a banner into the ViewGroup with the given id and loads an ad into it. */
    public void startLoadAd(int layoutId) {
        banner = new BannerAd(this);
        ((ViewGroup) findViewById(layoutId)).addView(banner);
        banner.loadAd();
    }

    public void rotateAd() {
        if (banner != null) {
            banner.loadAd();
        }
    }

    public void processAd() {
        if (banner != null) {
            banner.recordClick();
        }
    }

    /** Takes the banner off the screen when remove is set. */
    public void clearAdView(boolean remove) {
        if (remove && banner != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
            banner = null;
        }
    }
}
