/*
 * Loads an image from the path in the "eraser_path" extra, shows it under a custom painting view,
 * and lets the user draw, erase and blur strokes with an adjustable brush size, cursor offset and
 * feather radius. onCreate wires the views and seek bars and starts the asynchronous load in
 * displayImage. A completed load flows through updateUiheight and getBitmapSize, which fit the
 * drawing frame to the image's aspect ratio and hand a scaled copy to the painting view. A touch
 * listener forwards strokes to that view and toggles the tool panel, and checkForUndoRedoImage
 * re-enables undo, redo and reset after each stroke or click. Saving captures the painting view in
 * a background task and returns the written file's path as the activity result.
 */
package dhn.test.com.photosuit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import dhn.test.android.Views.ColorSplashImageView;
import dhn.test.android.progressview.MaterialProgressDialog;
import dhn.test.android.utils.Debug;
import dhn.test.android.utils.Utils;

import java.io.File;

/**
 * Screen state is kept in plain fields filled in onCreate; the bitmap field is the one value
 * shared across the load, fit and draw steps.
 */
public class EraserActivity extends LocalBaseActivity {
    ColorSplashImageView paintingImageView;

    SeekBar seekbar_cursor_offset, seekbar_eraser_size;
    ImageView img_undo, img_reset, img_redo, img_eraser, img_save, iv_back, img_BlurDensity_eraser;
    Intent intent;

    FrameLayout layout_main_frame, frm_prop;
    LinearLayout ll_img_undo, ll_img_reset, ll_img_redo, ll_img_save, ll_img_eraser, ll_img_BlurDensity_eraser;
    private LinearLayout ll_Eraser_Seekbar, ll_Blur_Seekbar;
    /**
     * Loaded image; updateUiheight recycles any earlier one before storing a new load, and
     * getBitmapSize then replaces it with a copy scaled to the fitted frame.
     */
    Bitmap bitmap;


    MaterialProgressDialog materialProgressDialog;
    private File fileUri;
    private String file_path;
    /**
     * Screen width less 60 px and height less 220 px, set in onCreate; scaleBitmap has parameters
     * of the same names that shadow these fields.
     */
    private int maxWidth;
    private int maxHeight;
    private LinearLayout ll_ModeEraser;
    private LinearLayout ll_save;
    private LinearLayout ll_eraser_undo_redo;
    private LinearLayout ll_feather;
    private SeekBar seekbar_feather;
    private boolean shape_loaded = false;
    private AlertDialog materialDialog;
    private boolean isEraser = false;
    String image_path;
    private LinearLayout ll_eraserRadius;
    Context context;

    final String original_image_name = "image";
    final String backup_original_image_name = "image_backup";

    @Override
    protected void onResume() {
        super.onResume();
    }


    private String TAG = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        context = this;

        Debug.e(TAG, "File Path: " + file_path);
        // The activity needs the "eraser_path" extra. Without it, the screen finishes and does
        // nothing else.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("eraser_path")) {
            file_path = getIntent().getExtras().getString("eraser_path");
            Debug.e(TAG, "File Path: " + file_path);
        } else {
            finish();
            return;
        }

        iv_back = findViewById(R.id.iv_back);
        img_save = findViewById(R.id.img_save);


        // System display metrics describe the whole screen, not this window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // For a 1080 x 1920 screen this gives maxHeight 1700 and maxWidth 1020.
        this.maxHeight = metrics.heightPixels - 220;
        this.maxWidth = metrics.widthPixels - 60;

        layout_main_frame = findViewById(R.id.layout_main_frame);
        frm_prop = findViewById(R.id.frm_prop);
        ll_img_undo = findViewById(R.id.ll_img_undo);
        ll_img_reset = findViewById(R.id.ll_img_reset);
        ll_img_redo = findViewById(R.id.ll_img_redo);
        ll_img_save = findViewById(R.id.ll_img_save);

        img_undo = findViewById(R.id.img_undo);
        img_reset = findViewById(R.id.img_reset);
        img_redo = findViewById(R.id.img_redo);

        ll_eraser_undo_redo = findViewById(R.id.ll_eraser_undo_redo);
        ll_save = findViewById(R.id.ll_save);


        ll_img_eraser = findViewById(R.id.ll_img_eraser);
        ll_img_BlurDensity_eraser = findViewById(R.id.ll_img_BlurDensity_eraser);
        ll_ModeEraser = findViewById(R.id.ll_ModeEraser);
        img_eraser = findViewById(R.id.img_eraser);
        img_BlurDensity_eraser = findViewById(R.id.img_BlurDensity_eraser);
        ll_Eraser_Seekbar = findViewById(R.id.ll_Eraser_Seekbar);
        ll_Blur_Seekbar = findViewById(R.id.ll_Blur_Seekbar);
        ll_feather = findViewById(R.id.ll_feather);
        ll_eraserRadius = findViewById(R.id.ll_eraserRadius);


        ll_img_undo.setOnClickListener(mOnClickListener);
        ll_img_reset.setOnClickListener(mOnClickListener);
        ll_img_redo.setOnClickListener(mOnClickListener);
        ll_img_save.setOnClickListener(mOnClickListener);
        ll_img_eraser.setOnClickListener(mOnClickListener);
        ll_img_BlurDensity_eraser.setOnClickListener(mOnClickListener);


        paintingImageView = findViewById(R.id.paintingImageView);
        // Software layer type makes the view draw through an off-screen software layer instead of
        // hardware acceleration.
        paintingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        paintingImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Log.e(TAG, "onCreate: --- " + DashActivity.isFromEraserClick);
        // Earlier strokes survive only when the DashActivity flag is set; otherwise the painting
        // view's path history is cleared before the new image arrives.
        if (!DashActivity.isFromEraserClick) {
            paintingImageView.clearPath();
        }


        // The load is asynchronous; the image reaches the views later through the loader's
        // completion callback.
        displayImage(file_path);

        seekbar_eraser_size = findViewById(R.id.seekbar_eraser_size);
        // Restores the saved brush progress, defaulting to 50 when nothing is stored. The size is
        // progress plus 15, as the listener below gives it.
        seekbar_eraser_size.setProgress(Utils.getPref(EraserActivity.this.getActivity(), "SEEKBAR_BLUR_RADIUS", 50));
        paintingImageView.setBrushSize(Utils.getPref(EraserActivity.this.getActivity(), "SEEKBAR_BLUR_RADIUS", 50) + 15);
        seekbar_eraser_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Worked values: progress 0 gives a brush of 15, the default progress 50 gives 65.
                int size = i + 15;
                paintingImageView.setBrushSize(size);
                paintingImageView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The brush circle is shown only while the thumb is dragged, so the user can see
                // the size being chosen.
                paintingImageView.setShowCircle(true);
                paintingImageView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is stored only when the drag ends, and onCreate reads it back on the
                // next open.
                Utils.setPref(EraserActivity.this.getActivity(), "SEEKBAR_BLUR_RADIUS", seekBar.getProgress());
                paintingImageView.setShowCircle(false);
                paintingImageView.invalidate();
            }
        });

        seekbar_cursor_offset = findViewById(R.id.seekbar_cursor_offset);

        seekbar_cursor_offset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is mapped to a signed offset centred on 300: 250 gives -50, 300 gives
                // 0, 400 gives 100; the 300 branch gives the same value the subtraction would.
                int size = seekBar.getProgress();
                if (size == 300) {
                    size = 0;
                } else {
                    size = size - 300;
                }
                paintingImageView.setCursorOffset(size);
                paintingImageView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                paintingImageView.setShowCircle(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                paintingImageView.setShowCircle(false);
            }
        });

        seekbar_feather = findViewById(R.id.seekbar_feather);
        seekbar_feather.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Integer division halves the progress and the +1 keeps the radius at least 1 for
                // non-negative progress: 0 gives 1, 9 gives 5, 10 gives 6.
                paintingImageView.setFeatherRadius((i / 2) + 1);
                paintingImageView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Ads are requested only when a connection is present at creation time.
        if (Utils.isInternetConnected(getActivity())) {
            startLoadAd(R.id.adLayout);
        }
    }

    /**
     * Evicting the path from both the memory and disk cache first makes the loader read the file
     * anew, so a file rewritten at the same path is not served from a stale cache entry. Every
     * callback hides or shows the progress indicator, but only a completed load reaches
     * updateUiheight; a failed or cancelled load leaves the views as they were.
     */
    private void displayImage(String file_path) {
        Debug.e(TAG, "file_path:" + file_path);

        MemoryCacheUtils.removeFromCache(file_path, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, ImageLoader.getInstance().getDiskCache());

        ImageLoader.getInstance().loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Debug.e(TAG, "onLoadingStarted");
                setProgress(true, getResources().getColor(R.color.white));
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Debug.e(TAG, "onLoadingFailed");
                setProgress(false, getResources().getColor(R.color.white));

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Debug.e(TAG, "Image Loaded");
                updateUiheight(bitmap);
                setProgress(false, getResources().getColor(R.color.white));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Debug.e(TAG, "onLoadingCancelled");
                setProgress(false, getResources().getColor(R.color.white));
            }
        });
        // Runs right after the load is queued, so it logs the path count before the image arrives.
        Log.e(TAG, "displayImage: -- painting image view : " + paintingImageView.getPathsSize());
    }

    /**
     * Order matters: iv_back must hold the bitmap before getBitmapSize, which reads that view's
     * drawable for the intrinsic size. Because getBitmapSize swaps the field for a scaled copy,
     * the painting view receives the copy sized to the fitted frame while iv_back keeps the loaded
     * bitmap.
     */
    private void updateUiheight(Bitmap bm) {

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        bitmap = bm;
        iv_back.setImageBitmap(bitmap);
        Debug.e(TAG, "Bitmap With Scale Width=> " + bitmap.getWidth() + "and Height=> " + bitmap.getHeight());

        getBitmapSize(iv_back);
        paintingImageView.setVisibility(View.VISIBLE);
        paintingImageView.setImageBitmap(bitmap);
        paintingImageView.setIsDraw(true);
        paintingImageView.setBlur(true);
        paintingImageView.setPixelAndBlurRadius(25);
        paintingImageView.invalidate();
        // The touch listener is attached only once an image is shown, so strokes cannot start on
        // an empty view.
        paintingImageView.setOnTouchListener(hideAllViewTouch);
        // Paths kept from an earlier visit may already exist, so button states are refreshed right
        // after the load.
        checkForUndoRedoImage();
    }

    /**
     * Fits the drawable inside the view's measured box using the smaller of the two scale factors.
     * Example: box 1000 x 1500, image 2000 x 1000 gives ratioH 1.5 and ratioW 0.5; ratioW is
     * smaller, so ih = 1000 * 1000 / 2000 = 500 and the fitted size is 1000 x 500. It needs
     * imageView to have been laid out, since measured sizes are zero before the first layout pass.
     */
    public void getBitmapSize(ImageView imageView) {
        int ih = imageView.getMeasuredHeight();
        int iw = imageView.getMeasuredWidth();
        int iH = imageView.getDrawable().getIntrinsicHeight();
        int iW = imageView.getDrawable().getIntrinsicWidth();
        float ratioH = (float) ih / (float) iH;
        float ratioW = (float) iw / (float) iW;

        if (ratioH <= ratioW) {
            iw = iW * ih / iH;
        } else {
            ih = iH * iw / iW;
        }

        Debug.e(TAG, "New Width => " + iw + " Height => " + ih);
        resizeAllImageView(iw, ih);
        // The scaled copy replaces the bitmap field, and updateUiheight passes it to the painting
        // view.
        bitmap = scaleBitmap(bitmap, iw, ih);
        setProgress(false, getResources().getColor(R.color.white));
    }

    /**
     * The new params are FrameLayout params, so layout_main_frame is expected to sit in a
     * FrameLayout; centre gravity keeps the fitted box centred in it.
     */
    public void resizeAllImageView(int width, int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        layout_main_frame.setLayoutParams(layoutParams);
    }

    /**
     * Puts both bottom-menu items back to the unselected background colour.
     */
    public void resetMenu() {
        ll_img_BlurDensity_eraser.setBackgroundColor(getResources().getColor(R.color.back_bottom_menu_unselected));
        ll_img_eraser.setBackgroundColor(getResources().getColor(R.color.back_bottom_menu_unselected));
    }

    private void resetBlurIcon() {
        img_BlurDensity_eraser.setVisibility(View.GONE);
    }


    /**
     * Cleanup runs inside try so that an exception there cannot skip super.onDestroy, which the
     * platform requires.
     */
    @Override
    public void onDestroy() {
        try {
            Debug.e(TAG, "On Destroy");
            setProgress(false, getResources().getColor(R.color.white));
            clearAdView(true);
            resetBlurIcon();
        } catch (Exception e) {
            Debug.PrintException(e);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Debug.e(TAG, "On Pause");
        super.onPause();
    }

    /**
     * Runs addShape off the UI thread, with the progress indicator shown before it and hidden
     * after. Exceptions are logged and swallowed, so onPostExecute still runs and hides the
     * indicator.
     */
    private void showShape() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgress(true, getResources().getColor(R.color.white));
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    addShape();
                } catch (Exception e) {
                    Debug.PrintException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Debug.e("b", "clickedpost");
                super.onPostExecute(result);
                setProgress(false, getResources().getColor(R.color.white));
            }
        }.execute();
    }

    private void addShape() {
    }

    /**
     * Fades the view to alpha 0 over 100 ms and then makes it INVISIBLE, so it keeps its layout
     * space; below Jelly Bean it is hidden at once without a fade.
     */
    public void hideView(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Visibility is set only when the 100 ms fade ends, so an INVISIBLE view stays unseen while
     * its alpha rises and appears at full alpha.
     */
    public void showView(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(View.VISIBLE);
                }
            });
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * INVISIBLE keeps the row's space in the layout, so nearby views do not shift.
     */
    public void resetUndoRedoIcon() {
        ll_eraser_undo_redo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scales to the target width first and falls back to the height ratio if either side then
     * overflows, then centres the result on a transparent canvas of exactly maxWidth x maxHeight.
     * Example: a 200 x 400 bitmap into 1000 x 800 gives widthRatio 5, so 1000 x 2000, which
     * overflows; heightRatio 2 gives 400 x 800. The local bitmap variable shadows the field, which
     * is left untouched.
     */
    public Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        Debug.v(TAG, "MaxWidth and MaxHeight are " + maxWidth + "--" + maxHeight);
        Debug.v(TAG, "bmWidth and bmHeight are " + bm.getWidth() + "--"
                + bm.getHeight());

        int width = bm.getWidth();
        int height = bm.getHeight();

        float widthRatio = (float) maxWidth / width;
        float heightRatio = (float) maxHeight / height;
        int finalWidth = (int) Math.floor(width * widthRatio);
        int finalHeight = (int) Math.floor(height * widthRatio);

        if (finalWidth > maxWidth || finalHeight > maxHeight) {
            finalWidth = (int) Math.floor(width * heightRatio);
            finalHeight = (int) Math.floor(height * heightRatio);
        }

        Bitmap bitmap = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
        Bitmap scaledImage = Bitmap.createBitmap(maxWidth, maxHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(scaledImage);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float ratioBitmap = (float) finalWidth / (float) finalHeight;
        float ratioMax = (float) maxWidth / (float) maxHeight;

        float left = 0;
        float top = 0;

        // Only the axis with spare room gets an offset. For 400 x 800 in 1000 x 800, ratioBitmap
        // 0.5 < ratioMax 1.25, so left = (1000 - 400) / 2 = 300 and top = 0. For 1000 x 500,
        // ratioBitmap 2.0 >= 1.25, so left = 0 and top = (800 - 500) / 2 = 150.
        if (ratioBitmap >= ratioMax) {
            left = 0;
        } else {
            left = (float) (maxWidth - finalWidth) / 2;
        }
        if (ratioBitmap < ratioMax) {
            top = 0;
        } else {
            top = (float) (maxHeight - finalHeight) / 2;
        }


        canvas.drawBitmap(bitmap, left, top, null);
        return scaledImage;
    }


    /**
     * Because this listener returns true, the platform does not call the view's own onTouchEvent,
     * so it is called here first to let strokes draw. The tool panel hides while a finger is down
     * or moving and returns on lift. ACTION_MASK strips the pointer index, and extra pointers are
     * ignored. Events on any other view are consumed without effect.
     */
    View.OnTouchListener hideAllViewTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view == paintingImageView) {
                view.onTouchEvent(motionEvent);
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        hideAllView(view);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        showAllView(view);
                        // A finished stroke may have added a path, so the button states are
                        // rechecked on each lift.
                        checkForUndoRedoImage();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        hideAllView(view);
                        break;
                }
            }
            return true;
        }
    };


    public void hideAllView(View view) {
        frm_prop.setVisibility(View.GONE);
    }

    public void showAllView(View view) {
        frm_prop.setVisibility(View.VISIBLE);
    }

    /**
     * A disabled button gets a dim tint and loses its click listener, so a tap does nothing. Reset
     * stays enabled while either list has entries: after every stroke is undone only the redo list
     * is non-empty, and reset is still available.
     */
    public void checkForUndoRedoImage() {
        if (paintingImageView.getPathsSize() > 0) {
            img_undo.setColorFilter(getResources().getColor(R.color.white));
            ll_img_undo.setOnClickListener(mOnClickListener);
        } else {
            img_undo.setColorFilter(getResources().getColor(R.color.undo_reset_disable));
            ll_img_undo.setOnClickListener(null);
        }

        if (paintingImageView.getUndonePathsSize() > 0) {
            img_redo.setColorFilter(getResources().getColor(R.color.white));
            ll_img_redo.setOnClickListener(mOnClickListener);
        } else {
            img_redo.setColorFilter(getResources().getColor(R.color.undo_reset_disable));
            ll_img_redo.setOnClickListener(null);
        }

        if (paintingImageView.getPathsSize() > 0 || paintingImageView.getUndonePathsSize() > 0) {
            img_reset.setColorFilter(getResources().getColor(R.color.white));
            ll_img_reset.setOnClickListener(mOnClickListener);
        } else {
            img_reset.setColorFilter(getResources().getColor(R.color.undo_reset_disable));
            ll_img_reset.setOnClickListener(null);
        }
        Debug.d(TAG, "imageArray.size()==> " + paintingImageView.getPathsSize());
        Debug.d(TAG, "imageArrayRedo.size()==> " + paintingImageView.getUndonePathsSize());

    }


    /**
     * Each click runs the ad hooks first, then acts on whichever of the six menu items was
     * clicked, matched by view identity. It ends by refreshing the undo, redo and reset states,
     * since undo, redo and reset change the path lists.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onClick(View view) {
            processAd();
            rotateAd();

            if (view == ll_img_save) {
                resetMenu();
                // The image to save is taken from what the painting view currently renders, not
                // from the bitmap field.
                Bitmap bmp = Utils.getCacheBitMap(paintingImageView);
                SaveImageBitmapTask saveImageBitmapTask = new SaveImageBitmapTask();
                saveImageBitmapTask.execute(bmp);
            } else if (view == ll_img_undo) {
                paintingImageView.onClickUndo();
            } else if (view == ll_img_reset) {
                paintingImageView.onClickReset();
            } else if (view == ll_img_redo) {
                paintingImageView.onClickRedo();
            } else if (view == ll_img_eraser) {
                // Reads the painting view's isEraser field directly and flips it together with the
                // icon, so the two stay in step.
                if (paintingImageView.isEraser) {
                    paintingImageView.setEraser(false);
                    img_eraser.setImageResource(R.drawable.btn_eraser_off);
                } else {
                    paintingImageView.setEraser(true);
                    img_eraser.setImageResource(R.drawable.btn_eraser_on);
                }
            } else if (view == ll_img_BlurDensity_eraser) {
                // Opening the blur controls always hides the eraser seek bar row; the blur row
                // itself toggles on each tap.
                ll_Eraser_Seekbar.setVisibility(View.GONE);
                if (ll_Blur_Seekbar.getVisibility() == View.VISIBLE) {
                    ll_Blur_Seekbar.setVisibility(View.GONE);
                } else {
                    ll_Blur_Seekbar.setVisibility(View.VISIBLE);
                }
            }
            checkForUndoRedoImage();
        }
    };


    /**
     * Saves the bitmap off the UI thread, records the resulting path in imageArray, and ends the
     * activity with that path. If the save fails, the activity stays open.
     */
    private class SaveImageBitmapTask extends AsyncTask<Bitmap, Void, String> {
        boolean resize = false;
        ImageView view;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgress(true, getResources().getColor(R.color.white));
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String result = null;
            try {
                Bitmap bmp = params[0];

                Log.e(TAG, "doInBackground: ---image array size: " + imageArray.size());
                // The file name is the shared list's current size as text, so with three entries
                // the save is named "3". In this class the list grows only in onPostExecute after
                // a successful save, so each success here takes the next index.
                String file_name = String.valueOf(LocalBaseActivity.imageArray.size());

                // A null bitmap leaves result null, which onPostExecute treats like a failed save.
                if (bmp != null) {
                    Debug.e(TAG, "file_name" + file_name);
                    result = Utils.SaveFinalEffectImage(context, bmp,
                            file_name);
                }
            } catch (Exception e) {
                // Any exception is logged and result stays null.
                Debug.printStackTrace(EraserActivity.this.getActivity(), "SaveFilesTask", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e(TAG, "onPostExecute: eraserActivity " + imageArray.size());
            setProgress(false, getResources().getColor(R.color.white));
            // A failed save gives no path: the screen stays open with the edit, to save again.
            if (result == null) {
                return;
            }

            // The saved path is returned under the same "eraser_path" key that carried the input
            // path.
            imageArray.add(result);
            Log.e(TAG, "onPostExecute: eraserActivity after add" + imageArray.size());

            intent = new Intent();
            intent.putExtra("eraser_path", result);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
