/*
 * Shows the saved screenshot, lets the user draw freehand strokes over it, and then opens the
 * feedback form. onCreate decodes Feedback.SS_PATH and waits for the first layout pass.
 * setUpCanvas then builds Feedback.overlayBitmap, a copy of the background at the view's size.
 * Touch events draw straight into that overlay, which FeedbackFragment later saves. The back
 * button has two roles: in draw mode it wipes the strokes, otherwise it deletes the temporary file
 * and leaves.
 */
package com.lanredor.ramani.feedback;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanredor.ramani.feedback.util.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Take screen shot,
 * This activity is where the user draws on the screenshot
 */
@SuppressLint("ClickableViewAccessibility")
public class FeedbackActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
    private View controlsView;
    private ImageView mContentView;
    private FrameLayout mFlashPanel;
    private Handler mHandler = new Handler();
    private Canvas canvas;
    private Paint paint;
    /**
     * Last touch point, used as the start of the next line segment.
     */
    private float downX, downY;
    private Bitmap backgroundBitmap;
    /**
     * Measured size of the content view, set once after layout; both stay zero until then.
     */
    private int canvasWidth = 0, canvasHeight = 0;
    private ImageButton backButton;
    /**
     * True once the user has drawn since the last reset; it also selects the back button icon.
     */
    private boolean draw = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        startScreenshotAnimation();
        controlsView = findViewById(R.id.content_controls);
        mContentView = findViewById(R.id.content);
        backButton = findViewById(R.id.btn_back);

        mContentView.setDrawingCacheEnabled(true);
        mContentView.setOnTouchListener(this);

        // Pull the snapShot from storage
        backgroundBitmap = BitmapFactory.decodeFile(Feedback.SS_PATH);

        // The capture step only logs its errors, so a missing or unreadable file ends up here;
        // return keeps the rest of setup from using a null bitmap.
        if (backgroundBitmap == null) {
            Toast.makeText(this, R.string.failed_to_load_screen_capture, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 40, blob);
        // Shows the plain background until the overlay exists after layout.
        mContentView.setImageBitmap(backgroundBitmap);

        setUpPaint();

        // set up the layers after drawing layout render is complete
        configureSize();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In draw mode, leaving draw mode and rebuilding the canvas replaces the overlay
                // with a fresh copy of the background, discarding all strokes.
                if (draw) {
                    // make previous drawings (if any) disappear
                    switchBackButton(false);
                    setUpCanvas();
                } else {
                    // Not drawing, so this leaves through onBackPressed, which also deletes the
                    // temporary screenshot.
                    onBackPressed();
                }
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void setUpPaint() {
        paint = new Paint();
        // stroke color as configured in Feedback
        paint.setColor(Feedback.color);
        paint.setDither(true);
        paint.setAntiAlias(true);
        //keep stroke narrow
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The measured size is known only after layout, so the overlay is built in a global-layout
     * callback; removing the listener on its first call builds the canvas only once.
     */
    public void configureSize() {
        final ViewTreeObserver vto = mContentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                canvasWidth = mContentView.getMeasuredWidth();
                canvasHeight = mContentView.getMeasuredHeight();
                setUpCanvas();
            }
        });
    }

    private void setUpCanvas() {
        // The overlay matches the view size, so touch coordinates and overlay pixels share units.
        // The background is drawn unscaled from the top-left, so if sizes differ it is cropped or
        // leaves part uncovered; a zero dimension makes createBitmap throw.
        Feedback.overlayBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, backgroundBitmap.getConfig());
        canvas = new Canvas(Feedback.overlayBitmap);
        canvas.drawBitmap(backgroundBitmap, new Matrix(), paint);
        mContentView.setImageBitmap(Feedback.overlayBitmap);
    }

    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            // A press hides the controls and draws a one-pixel-radius dot, so a tap with no
            // movement still leaves a mark; the first touch enters draw mode.
            case MotionEvent.ACTION_DOWN: {
                controlsView.setVisibility(View.GONE);
                downX = ev.getX();
                downY = ev.getY();
                canvas.drawCircle(downX, downY, 1, paint);
                mContentView.invalidate();
                if (!draw)
                    switchBackButton(true);
                break;
            }
            // Each move joins the previous point to the current one and then stores the current
            // one, so a stroke becomes a chain of short segments.
            case MotionEvent.ACTION_MOVE: {
                float movedX = ev.getX();
                float movedY = ev.getY();
                canvas.drawLine(downX, downY, movedX, movedY, paint);
                mContentView.invalidate();
                downX = movedX;
                downY = movedY;
                break;
            }
            // Only lifting restores the controls; other actions fall through unhandled.
            case MotionEvent.ACTION_UP: {
                controlsView.setVisibility(View.VISIBLE);
                break;
            }
        }
        // Consuming every event is needed for the view to keep receiving the move and up events of
        // the gesture.
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * The icon tells the user whether back will clear the drawing or leave.
     */
    private void switchBackButton(boolean status) {
        this.draw = status;
        backButton.setImageResource(draw ? R.drawable.ic_close : R.drawable.ic_back);
    }

    /**
     * Camera shutter animation for smooth transitioning
     */
    private void startScreenshotAnimation() {
        mFlashPanel = findViewById(R.id.flashPanel);
        // Fades the flash panel from opaque to transparent over 2000 ms; the panel is shown for
        // the run and hidden at the end.
        final AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(2000);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mFlashPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFlashPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFlashPanel.startAnimation(fade);
    }


    /**
     * Load the feedback form fragment
     */
    private void loadFragment() {
        // Posted to the main handler, so the transaction runs on a later loop pass rather than
        // inside the click handler.
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.feedback, new FeedbackFragment(), "");
                // Allowing state loss keeps the commit from throwing if the activity state has
                // already been saved.
                fragmentTransaction.commitAllowingStateLoss();
            }
        };
        mHandler.post(mPendingRunnable);
    }

    @Override
    public void onBackPressed() {
        // Removes the temporary capture before the activity closes.
        Utils.deleteImage(Feedback.SS_PATH);
        super.onBackPressed();
    }
}
