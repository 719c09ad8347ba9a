/*
 * Captures the current activity window, optionally composited with a dialog window, as a JPEG in
 * the configured directory, then opens FeedbackActivity so the user can draw over it. The instance
 * holds per-capture settings such as dialog offsets and the dialog. Static fields carry session
 * state to FeedbackActivity and FeedbackFragment: the directory, the capture path and name, line
 * colour, type-choice flag, listener and drawn overlay. Construct first, because the constructor
 * sets the listener and directory, then apply setters, then call start. captureGLView is a
 * separate path that reads a GLSurfaceView's pixels on its GL thread and hands the bitmap back on
 * the UI thread.
 */
package com.lanredor.ramani.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.lanredor.ramani.feedback.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing feedback helper class,
 * This manages user drawings layer on the screenshot,
 * And prepare them to be send
 */
public class Feedback {
    /**
     * Bitmap for screen shot
     */
    private Bitmap snapshotBitmap;
    /**
     * Container dialog
     */
    private AlertDialog dialog;

    /**
     * Offsets passed to Utils.combineImages for the main and dialog bitmaps; they are used only
     * when start was given a dialog.
     */
    private float dialogTop = 0;
    private float dialogLeft = 0;
    private float mainTop = 0;
    private float mainLeft = 0;
    /**
     * Read when FeedbackActivity builds its paint in onCreate, so a change made during an open
     * drawing session does not affect that session.
     */
    static int color = Color.RED;

    /**
     * Feedback drawing layer bitmap
     */
    static Bitmap overlayBitmap;
    /**
     * Perform an action when user send feedback
     */
    static FeedbackListener listener;
    /**
     * Screen capture directory path
     */
    static String SS_DIR;
    /**
     * Screen capture real Name
     */
    static String SS_NAME = "Feedback";
    /**
     * Screen capture path
     */
    static String SS_PATH;
    /**
     * Whether to show the feedback type choice
     */
    static boolean showType;
    /**
     * Feedback Listener
     */
    public interface FeedbackListener {
         /**
          * Called on the main thread from FeedbackFragment after the image is written, with the
          * selected type label, a non-empty title, the description (possibly empty) and the path
          * of the saved JPEG.
          */
         void onFeedbackSend(String type, String title, String desc, String path);
    }

    private GLSurfaceView glSurfaceView;

    /**
     * Writes static fields, so the most recently constructed instance's listener and directory
     * apply to every later session; it also resets the picture name to null and turns the type
     * choice on.
     */
    public Feedback(String PICTURE_DIRECTORY, FeedbackListener _listener) {
        listener = _listener;
        Feedback.SS_DIR = Utils.getDirectoryPath(PICTURE_DIRECTORY);
        setPictureName(null);
        showFeedbackType(true);
    }

    public void start(Activity activity) {
        start(activity, null);
    }

    /**
     * The screenshot must be written before the activity starts, because FeedbackActivity.onCreate
     * decodes it from SS_PATH; passing a null dialog captures only the main window.
     */
    public void start(Activity activity, AlertDialog dialog) {
        this.dialog = dialog;
        takeScreenshot(activity);
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    public void setPictureName(String name) {
        SS_NAME = name;
    }

    public void showFeedbackType(boolean show) {
        showType = show;
    }

    public void setMainViewTopMargin(float top){
        this.mainTop = top;
    }

    public void setMainViewLeftMargin(float left){
        this.mainLeft = left;
    }

    public void setDialogTopMargin(float top){
        this.dialogTop = top;
    }

    public void setDialogLeftMargin(float left){
        this.dialogLeft = left;
    }

    public void setLineColor(int _color) {
        color = _color;
    }

    /**
     * Save the current screen (and the dialog, if any) to a temporary image
     */
    private void takeScreenshot(Activity activity) {

        // Fixed name, so each capture overwrites the previous temporary file; FeedbackFragment
        // deletes it when saving the named copy.
        SS_PATH = SS_DIR + File.separator + "temporary.jpg";

        try {
            // Main view background
            View v = activity.getWindow().getDecorView().getRootView();
            // The cache is copied with createBitmap so the copy stays valid after the cache is
            // disabled further down.
            v.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(v.getDrawingCache());

            // Dialog View background
            Bitmap bmDialog = null;
            if (dialog != null) {
                // Throws if the dialog has no window; the catch below swallows it, so no file is
                // written for this capture.
                View dv = Objects.requireNonNull(dialog.getWindow()).getDecorView().getRootView();
                dv.setDrawingCacheEnabled(true);
                bmDialog = Bitmap.createBitmap(dv.getDrawingCache());
                dv.setDrawingCacheEnabled(false);
            }

            Bitmap bitmapFeedBack = bm;
            if (dialog != null) {
                // The offsets place each bitmap within the combined ARGB_8888 image.
                bitmapFeedBack = Utils.combineImages(bm, bmDialog, mainLeft, mainTop, dialogLeft, dialogTop, Bitmap.Config.ARGB_8888);
            }
            v.setDrawingCacheEnabled(false);
            FileOutputStream fos = new FileOutputStream(new File(SS_PATH));
            // Quality 100; JPEG carries no alpha channel, so transparent areas are not preserved.
            bitmapFeedBack.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Capture bitmap from Opengl GLSurfaceView
     */
    public void captureGLView(final Activity activity, GLSurfaceView glSurface, final BitmapReadyCallbacks bitmapReadyCallbacks) {
        // With no surface the callback is never invoked.
        if (glSurface == null) {
            return;
        }

        glSurfaceView = glSurface;
        // Runs on the GL thread, where the EGL context is current, which reading pixels through
        // GL10 requires.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                // Reads the whole surface, starting from the origin.
                snapshotBitmap = Utils.createBitmapFromGLSurface(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
                // Hands the bitmap back on the UI thread, then drops the view reference so this
                // object does not keep the surface alive.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bitmapReadyCallbacks.onBitmapReady(snapshotBitmap);
                        glSurfaceView = null;
                    }
                });
            }
        });
    }

    /**
     * Bitmap callback for handling leaks
     */
    public interface BitmapReadyCallbacks {
        void onBitmapReady(Bitmap bitmap);
    }
}
