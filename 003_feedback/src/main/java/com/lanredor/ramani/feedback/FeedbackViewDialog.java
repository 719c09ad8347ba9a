/*
 * Shows a captured screenshot in a full-screen dialog where the user can draw on it, save the
 * drawing and send a title and description to the Feedback listener. The image is read from
 * Feedback.SS_PATH. Once the view is laid out, the displayed image is copied into a view-sized
 * overlay bitmap, and touch events draw onto that overlay. OK writes the overlay to a new named
 * file in the background and shows the info panel with a preview. Send checks both text fields,
 * fills a FeedbackItem with the texts, the chosen type and the current image path, and hands it to
 * the listener.
 */
package com.lanredor.ramani.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanredor.ramani.feedback.model.FeedbackItem;
import com.lanredor.ramani.feedback.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class FeedbackViewDialog implements View.OnClickListener, View.OnTouchListener {

  private final Dialog dialog;
  private final Context context;
  private FrameLayout mFlashPanel;
  private ImageButton backButton;
  private ImageView ivScreenShoot, ivImageFeedback;
  private View vMain, vInfo, vControls;

  /**
   * Last touch point; each move draws a segment from it and then advances it.
   */
  private float downX, downY; // Canvas
  private Paint paint;
  /**
   * View-sized copy of the shown image that strokes are drawn into and that OK saves.
   */
  private Bitmap overlayBitmap;
  private Canvas canvas;
  private int canvasWidth = 0, canvasHeight = 0;

  private Bitmap bitmapScreenShoot;

  private EditText tvTitle, tvDesc;

  /**
   * True once the user has touched the image; the back button then discards the drawing instead of
   * closing.
   */
  private boolean draw = false;
  private FeedbackItem feedbackItem = new FeedbackItem();

  public FeedbackViewDialog(Context context) {
    this.context = context;
    View view = View.inflate(context, R.layout.feedback_view, null);
    dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    initViews(view);
    dialog.setContentView(view);
  }

  private void initViews(View v) {
    vMain = v.findViewById(R.id.v_main_feedback);
    vInfo = v.findViewById(R.id.v_feedback_info);
    vControls = v.findViewById(R.id.v_content_controls);
    ivScreenShoot = v.findViewById(R.id.iv_content);
    backButton = v.findViewById(R.id.btn_back);
    backButton.setOnClickListener(this);
    v.findViewById(R.id.btn_ok).setOnClickListener(this);
    mFlashPanel = v.findViewById(R.id.flashPanel);
    ivScreenShoot.setDrawingCacheEnabled(true);
    ivScreenShoot.setOnTouchListener(this);
    RadioGroup rGroup = v.findViewById(R.id.rg_choose_feedback_type);
    tvTitle = v.findViewById(R.id.feedback_title);
    tvDesc = v.findViewById(R.id.feedback_desc);
    rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        View radioButton = radioGroup.findViewById(checkedId);
        // The type is the checked button's position among the group's children; for example, the
        // third button gives 2.
        feedbackItem.feedbackType = radioGroup.indexOfChild(radioButton);
      }
    });
    v.findViewById(R.id.btn_cancel).setOnClickListener(this);
    v.findViewById(R.id.btn_send).setOnClickListener(this);
    v.setOnClickListener(this);
    ivImageFeedback = v.findViewById(R.id.iv_image_feedback);
  }


  public void show() {
    if (dialog != null && !dialog.isShowing()) {
      dialog.show();
    }
    vMain.setVisibility(View.VISIBLE);
    vInfo.setVisibility(View.GONE);
    startScreenshotAnimation();
    // Decoding happens after the dialog is shown, so a missing or unreadable capture shows a toast
    // and closes the dialog at once.
    bitmapScreenShoot = BitmapFactory.decodeFile(Feedback.SS_PATH);
    if (bitmapScreenShoot == null) {
      Toast.makeText(context, R.string.failed_to_load_screen_capture, Toast.LENGTH_SHORT).show();
      close();
      return;
    }
    bitmapScreenShoot.compress(Bitmap.CompressFormat.JPEG, 40, new ByteArrayOutputStream());
    ivScreenShoot.setImageBitmap(bitmapScreenShoot);
    // The paint must exist before configureSize's layout callback, since setUpCanvas passes it
    // when copying the image.
    setUpPaint();
    configureSize();
  }

  public void close() {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }

  private void setUpPaint() {
    paint = new Paint();
    paint.setColor(Feedback.color);
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(5);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  public void configureSize() {
    ViewTreeObserver vto = ivScreenShoot.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        // The listener is removed first, so the overlay is built once per call rather than on
        // every later layout pass.
        ivScreenShoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The overlay takes the view's size, not the bitmap's, so touch coordinates map straight
        // onto it.
        canvasWidth = ivScreenShoot.getWidth();
        canvasHeight = ivScreenShoot.getHeight();
        setUpCanvas();
      }
    });
  }

  private void setUpCanvas() {
    overlayBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(overlayBitmap);
    Matrix matrix = new Matrix();
    // The ImageView's drawing cache holds the screenshot as it is rendered inside the view. The
    // overlay therefore starts as a copy of what the user sees, and then it replaces the view's
    // image.
    canvas.drawBitmap(ivScreenShoot.getDrawingCache(), matrix, paint);
    ivScreenShoot.setImageBitmap(overlayBitmap);
  }

  public boolean onTouch(View v, MotionEvent event) {
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        // A radius-1 dot marks taps that never move.
        canvas.drawCircle(downX, downY, 1, paint);
        ivScreenShoot.invalidate();
        // The first touch enters drawing mode, which turns the back button into a discard button.
        if (!draw) switchBackButton(true);
        break;
      case MotionEvent.ACTION_MOVE:
        float upX = event.getX();
        float upY = event.getY();
        canvas.drawLine(downX, downY, upX, upY, paint);
        ivScreenShoot.invalidate();
        downX = upX;
        downY = upY;
        break;
    }
    // Returning true claims the gesture, so move events keep arriving.
    return true;
  }


  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_back) {
      // In drawing mode, back shows the screenshot again and rebuilds the canvas from it, so the
      // drawing is discarded. Otherwise it closes the dialog.
      if (draw) {
        switchBackButton(false);
        ivScreenShoot.setImageBitmap(bitmapScreenShoot);
        setUpCanvas();
      } else {
        close();
      }
    } else if (id == R.id.btn_ok) {
      saveImage();
    }
    // This is a separate chain from the back/OK checks; each id matches at most one branch across
    // both.
    if (id == R.id.btn_cancel) {
      close();
    } else if (id == R.id.btn_send) {
      String desc = tvDesc.getText().toString(), title = tvTitle.getText().toString();
      // The title is checked before the description, so only the first empty field gets the error
      // and focus.
      if (TextUtils.isEmpty(title)) {
        tvTitle.requestFocus();
        tvTitle.setError(context.getString(R.string.alert_empty));
        return;
      } else if (TextUtils.isEmpty(desc)) {
        tvDesc.requestFocus();
        tvDesc.setError(context.getString(R.string.alert_empty));
        return;
      }
      feedbackItem.title = title;
      feedbackItem.description = desc;
      // After OK has run, this is the named file of the saved drawing; otherwise it is the
      // temporary capture.
      feedbackItem.imagePath = Feedback.SS_PATH;
      // Throws NullPointerException if no Feedback has been constructed to set the listener.
      Objects.requireNonNull(Feedback.listener).onFeedbackSend(feedbackItem);
      close();
    }
  }

  /**
   * Keeps the draw flag and the icon in step: the close icon while drawing, the back icon
   * otherwise.
   */
  private void switchBackButton(boolean status) {
    draw = status;
    backButton.setImageResource(draw ? R.drawable.ic_close : R.drawable.ic_back);
  }

  private void startScreenshotAnimation() {
    AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
    // The flash panel is visible while it fades from opaque to transparent over 2000 ms, then it
    // is hidden.
    fade.setDuration(2000);
    fade.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation anim) {
        mFlashPanel.setVisibility(View.GONE);
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
        mFlashPanel.setVisibility(View.VISIBLE);
      }
    });
    mFlashPanel.startAnimation(fade);
  }

  private void saveImage() {
    // onPrepare and onFinished are posted to the main thread, while doInBackground runs on a pool
    // thread right after the first post. The panel switch may therefore happen while the write is
    // already in progress.
    new AsyncTaskHelper() {
      @Override
      public void onPrepare() {
        super.onPrepare();
        vMain.setVisibility(View.GONE);
        vInfo.setVisibility(View.VISIBLE);
      }

      @Override
      public void doInBackground() {
        super.doInBackground();
        try {
          Utils.deleteImage(Feedback.SS_PATH);
          // SS_PATH is pointed at a new name from Utils.getName before writing, and later sends
          // report that path.
          Feedback.SS_PATH = Feedback.SS_DIR + File.separator + Utils.getName(Feedback.SS_NAME) + ".jpg";
          FileOutputStream fos = new FileOutputStream(new File(Feedback.SS_PATH));
          overlayBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.flush();
          fos.close();
        } catch (Exception e) {
          // Failures are only logged, and onFinished still shows the overlay preview.
          e.printStackTrace();
        }
      }

      @Override
      public void onFinished() {
        super.onFinished();
        ivImageFeedback.setImageBitmap(overlayBitmap);
      }
    }.start();
  }

}
