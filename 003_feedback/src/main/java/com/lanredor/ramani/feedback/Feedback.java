/*
 * Captures the current screen to a JPEG file and then opens the annotation dialog. Static fields
 * carry state shared with FeedbackViewDialog: the listener, stroke color, directory, base name and
 * current image path. Because they are static, the most recently constructed instance's listener
 * and directory apply to every dialog. start captures ordinary views on the main thread through an
 * AsyncTaskHelper. startOpenGl reads pixels on the GL thread, then writes the file and shows the
 * dialog from the UI thread.
 */
package com.lanredor.ramani.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.lanredor.ramani.feedback.model.FeedbackItem;
import com.lanredor.ramani.feedback.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class Feedback {

  static FeedbackListener listener;

  private GLSurfaceView glSurfaceView;

  private float dialogTop = 0f, dialogLeft = 0f, mainTop = 0f, mainLeft = 0f;
  static int color = Color.RED;
  static String SS_NAME = "Feedback";
  /**
   * The constructor sets SS_DIR. SS_PATH first names the temporary capture, and FeedbackViewDialog
   * later points it at the saved drawing.
   */
  static String SS_PATH, SS_DIR;
  private AlertDialog dialog;
  private Bitmap snapshotBitmap;


  public interface FeedbackListener {
    void onFeedbackSend(FeedbackItem feedbackItem);
  }

  public Feedback(Context context, FeedbackListener _listener) {
    listener = _listener;
    SS_DIR = Utils.getDirectoryPath(context, "Feedback");
  }

  public void start(final Activity activity) {
    start(activity, null);
  }

  public void start(final Activity activity, AlertDialog dialog) {
    this.dialog = dialog;
    // The helper posts onPrepare and then onFinished to the main looper from a pool thread. Both
    // go through the same Handler in that order, so the screenshot is written before the dialog
    // opens and reads it.
    new AsyncTaskHelper() {
      // On the main thread, where the views are drawn; onFinished follows it there.
      @Override
      public void onPrepare() {
        super.onPrepare();
        takeScreenshot(activity);
      }

      @Override
      public void onFinished() {
        super.onFinished();
        new FeedbackViewDialog(activity).show();
      }
    }.start();
  }

  public void setLineColor(int _color) {
    // The color is static, so it affects every dialog whose paint is set up after this call.
    color = _color;
  }

  private void takeScreenshot(Activity activity) {
    // Every capture overwrites the same temporary.jpg, which the dialog later decodes.
    SS_PATH = SS_DIR + File.separator + "temporary.jpg";
    try {
      final View viewMainView = activity.getWindow().getDecorView().getRootView();
      viewMainView.setDrawingCacheEnabled(true);
      final Bitmap bitmapScreenShoot = Bitmap.createBitmap(viewMainView.getDrawingCache());
      Bitmap bitmapDialog = null;
      if (dialog != null) {
        View viewDialog = Objects.requireNonNull(dialog.getWindow()).getDecorView().getRootView();
        viewDialog.setDrawingCacheEnabled(true);
        bitmapDialog = Bitmap.createBitmap(viewDialog.getDrawingCache());
        viewDialog.setDrawingCacheEnabled(false);
      }
      final Bitmap bitmapFeedBack;
      if (dialog != null) {
        // With a dialog, Utils.combineImages layers its window capture over the screen capture at
        // the stored offsets.
        bitmapFeedBack = Utils.combineImages(bitmapScreenShoot, bitmapDialog, mainLeft, mainTop, dialogLeft, dialogTop, Bitmap.Config.ARGB_8888);
      } else {
        bitmapFeedBack = bitmapScreenShoot;
      }
      viewMainView.setDrawingCacheEnabled(false);

      FileOutputStream outputStream = new FileOutputStream(new File(SS_PATH));
      bitmapFeedBack.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
      outputStream.flush();
      outputStream.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void startOpenGl(final Activity activity, GLSurfaceView glSurface) {
    if (glSurface == null) return;
    this.glSurfaceView = glSurface;
    // queueEvent runs the block on the GL thread, where the renderer's EGL context is current, so
    // the pixels are read there. The file and the dialog are then handled on the UI thread.
    glSurfaceView.queueEvent(new Runnable() {
      @Override
      public void run() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
        snapshotBitmap = Utils.createBitmapFromGLSurface(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            SS_PATH = SS_DIR + File.separator + "temporary.jpg";
            try {
              View viewMainView = activity.getWindow().getDecorView().getRootView();
              viewMainView.setDrawingCacheEnabled(true);
              viewMainView.setDrawingCacheEnabled(false);
              FileOutputStream outputStream = new FileOutputStream(new File(SS_PATH));
              snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
              outputStream.flush();
              outputStream.close();
            } catch (Throwable e) {
              e.printStackTrace();
            }
            glSurfaceView = null;
            new FeedbackViewDialog(activity).show();
          }
        });
      }
    });
  }

}
