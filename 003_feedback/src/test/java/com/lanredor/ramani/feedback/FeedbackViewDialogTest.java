/*
 * Drives the feedback flow under Robolectric. Feedback.start captures the app's screen into a
 * temporary file and opens a dialog where the user draws on the capture. OK saves the drawing
 * under a timestamped name and shows the form, and send checks the title and description before it
 * hands a FeedbackItem to the listener. Each test builds an activity whose only view records any
 * draw off the main thread, starts feedback on it, and waits for the new dialog by idling the main
 * looper.
 */
package com.lanredor.ramani.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanredor.ramani.feedback.model.FeedbackItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackViewDialogTest {

    /**
     * Holds each FeedbackItem that Feedback passes to the listener given as sent::add.
     */
    private final List<FeedbackItem> sent = new ArrayList<>();
    /**
     * Static and volatile because the TextView's onDraw sets it from whichever thread draws;
     * onDraw only ever ORs true into it.
     */
    private static volatile boolean drawnOffTheMainThread;

    /**
     * Alternates idling the main looper with 10 ms sleeps, for at most 500 rounds, so work done on
     * another thread can post back; the test fails if the condition still does not hold.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The app's activity, with something on its screen. */
    private static Activity appActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Records any draw made on a thread other than the main looper's; the first test
                // asserts that this stayed false through the capture.
                drawnOffTheMainThread |= Looper.myLooper() != Looper.getMainLooper();
                super.onDraw(canvas);
            }
        };
        text.setText("Hello map");
        text.setBackgroundColor(Color.BLUE);
        activity.setContentView(text);
        // Idles so that layout and the first draw happen before feedback captures the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts feedback on the app activity and waits for its dialog. */
    private Dialog start(Activity app, AlertDialog over) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        new Feedback(app, sent::add).start(app, over);
        // Neither the dialog that was latest before the call nor over counts, so the wait ends
        // only once Feedback has shown a dialog of its own.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != over);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aDrawingIsSavedAndSentWithTheForm() throws Exception {
        Dialog dialog = start(appActivity(), null);
        assertTrue(dialog.isShowing());
        // While the drawing dialog is open, SS_PATH names the temporary capture; after OK it names
        // the saved file, which is why it is read again below.
        File temporary = new File(Feedback.SS_PATH);
        assertEquals("temporary.jpg", temporary.getName());
        assertTrue(temporary.exists());
        assertFalse(drawnOffTheMainThread);

        View content = dialog.findViewById(R.id.iv_content);
        ImageButton back = dialog.findViewById(R.id.btn_back);
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 60, 10);
        // Once a stroke is on the image, the back button shows ic_close. The back test shows that
        // a press at this point undoes the drawing instead of closing the dialog.
        assertEquals(R.drawable.ic_close, shadowOf(back.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.btn_ok).performClick();
        ImageView preview = dialog.findViewById(R.id.iv_image_feedback);
        idleUntil(() -> preview.getDrawable() != null);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.v_feedback_info).getVisibility());
        // OK removes the temporary file and moves SS_PATH to a file named Feedback plus a date and
        // time.
        assertFalse(temporary.exists());
        File saved = new File(Feedback.SS_PATH);
        assertTrue(saved.getName(), saved.getName().matches("Feedback \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The pixel at (30, 10) lies on the stroke from (10, 10) to (60, 10), so it must be
        // strongly red with little blue, unlike the blue background.
        assertTrue(Color.red(picture.getPixel(30, 10)) > 200 && Color.blue(picture.getPixel(30, 10)) < 80);

        EditText title = dialog.findViewById(R.id.feedback_title), desc = dialog.findViewById(R.id.feedback_desc);
        View send = dialog.findViewById(R.id.btn_send);
        // Empty fields are flagged one at a time, title first and then description, and nothing is
        // sent while either field is empty.
        send.performClick();
        assertEquals(dialog.getContext().getString(R.string.alert_empty), title.getError().toString());
        title.setText("Wrong colour");
        send.performClick();
        assertEquals(dialog.getContext().getString(R.string.alert_empty), desc.getError().toString());
        assertTrue(sent.isEmpty());

        ((RadioButton) ((RadioGroup) dialog.findViewById(R.id.rg_choose_feedback_type)).getChildAt(2)).setChecked(true);
        desc.setText("The sea is red");
        send.performClick();
        FeedbackItem item = sent.get(0);
        assertEquals("Wrong colour", item.title);
        assertEquals("The sea is red", item.description);
        assertEquals(2, item.feedbackType);
        assertEquals(saved.getPath(), item.imagePath);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backDiscardsTheDrawingThenCloses() throws Exception {
        Dialog dialog = start(appActivity(), null);
        ImageView content = dialog.findViewById(R.id.iv_content);
        int screenshot = ((BitmapDrawable) content.getDrawable()).getBitmap().getPixel(30, 10);
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 60, 10);
        // The same pixel on the displayed bitmap changes with the stroke. The assertion below uses
        // it to show that back restores the capture.
        assertNotEquals(screenshot, ((BitmapDrawable) content.getDrawable()).getBitmap().getPixel(30, 10));

        ImageButton back = dialog.findViewById(R.id.btn_back);
        back.performClick();
        assertEquals(screenshot, ((BitmapDrawable) content.getDrawable()).getBitmap().getPixel(30, 10));
        assertEquals(R.drawable.ic_back, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertTrue(dialog.isShowing());
        // With no drawing left, the next back press closes the dialog.
        back.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelClosesTheDialogOverADialog() throws Exception {
        Activity app = appActivity();
        // A dialog already showing over the activity is passed to start as over; the capture must
        // still decode as an image.
        AlertDialog over = new AlertDialog.Builder(app).setMessage("A dialog over the map").create();
        over.show();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = start(app, over);
        assertNotNull(BitmapFactory.decodeFile(Feedback.SS_PATH));
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(sent.isEmpty());
    }
}
