/*
 * Drives the feedback flow under Robolectric: Feedback.start captures the app's screen, plus an
 * optional dialog, to Feedback.SS_PATH and asks for FeedbackActivity, which the test builds from
 * that intent. The test draws on it by touch and submits it through a form. The listener passed to
 * Feedback records each report in sent as type, title, description and picture path. Tests check
 * the drawn overlay, the empty-title check, the saved picture and that the temporary capture is
 * deleted.
 */
package com.lanredor.ramani.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Each entry is one sent report: type, title, description and picture path.
     */
    private final List<String[]> sent = new ArrayList<>();

    /** The app's activity, with something on its screen. */
    private static Activity appActivity() {
        // The blue text view gives the capture known pixels to compare against.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setText("Hello map");
        text.setBackgroundColor(Color.BLUE);
        activity.setContentView(text);
        // Runs pending layout and drawing so the screen has content before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts feedback on the app activity and builds the FeedbackActivity that it asks for. */
    private FeedbackActivity start(Activity app, AlertDialog dialog) {
        Feedback feedback = new Feedback("Feedback", (type, title, desc, path) -> sent.add(new String[]{type, title, desc, path}));
        feedback.setPictureName("Report");
        feedback.start(app, dialog);
        // getNextStartedActivity returns the intent that Feedback.start sent, and FeedbackActivity
        // is built from that intent.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int icon(ImageButton button) {
        // Returns the drawable resource the button was given, which is how the test tells the back
        // icon from the close icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aDrawingIsSentWithItsForm() throws Exception {
        FeedbackActivity activity = start(appActivity(), null);
        File temporary = new File(Feedback.SS_PATH);
        assertTrue(temporary.exists());
        assertEquals(Feedback.SS_DIR, temporary.getParent());

        View content = activity.findViewById(R.id.content);
        ImageButton back = activity.findViewById(R.id.btn_back);
        assertEquals(R.drawable.ic_back, icon(back));
        // Draws a horizontal stroke from (10, 10) to (60, 10).
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 60, 10);
        // While a stroke is in progress, the controls are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.content_controls).getVisibility());
        touch(content, MotionEvent.ACTION_UP, 60, 10);
        // Once a drawing exists, the back button shows the close icon.
        assertEquals(R.drawable.ic_close, icon(back));
        // Pixel (30, 10) lies on the stroke, so the overlay is red there.
        assertEquals(Color.RED, Feedback.overlayBitmap.getPixel(30, 10));

        // a second back clears the drawing
        back.performClick();
        // Clearing the drawing puts the back icon back.
        assertEquals(R.drawable.ic_back, icon(back));
        assertFalse(Feedback.overlayBitmap.getPixel(30, 10) == Color.RED);
        // Draws the stroke again so there is a drawing to send.
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 60, 10);
        touch(content, MotionEvent.ACTION_UP, 60, 10);

        activity.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = activity.findViewById(R.id.feedback_title);
        // Sending with an empty title sets an error on the title field, and nothing is sent.
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.alert_empty), title.getError().toString());
        assertTrue(sent.isEmpty());

        RadioGroup types = activity.findViewById(R.id.radioGroup);
        ((RadioButton) types.getChildAt(1)).setChecked(true);
        title.setText("Wrong colour");
        ((EditText) activity.findViewById(R.id.feedback_desc)).setText("The sea is red");
        activity.findViewById(R.id.btn_send).performClick();
        // Polls for up to 500 rounds of idling and 10 ms sleeps, because the report reaches the
        // listener only after queued work has run.
        for (int i = 0; i < 500 && sent.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String[] report = sent.get(0);
        assertArrayEquals(new String[]{"Idea", "Wrong colour", "The sea is red"}, new String[]{report[0], report[1], report[2]});
        File saved = new File(report[3]);
        // The name follows Utils.getName: the prefix, a space, a date and time that contains a
        // space and colons, then .jpg.
        assertTrue(saved.getName(), saved.getName().matches("Report \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The picture is a JPEG and so slightly lossy; thresholds are used instead of an exact
        // red.
        assertTrue(Color.red(picture.getPixel(30, 10)) > 200 && Color.blue(picture.getPixel(30, 10)) < 80);
        assertFalse(temporary.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutSendingDeletesTheCapture() {
        FeedbackActivity activity = start(appActivity(), null);
        File temporary = new File(Feedback.SS_PATH);
        assertTrue(temporary.exists());
        // Leaving with back before anything is drawn deletes the capture and sends nothing.
        activity.findViewById(R.id.btn_back).performClick();
        assertFalse(temporary.exists());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aDialogIsCapturedWithTheScreen() throws Exception {
        Activity app = appActivity();
        start(app, null);
        // The bytes of a capture taken with no dialog, kept for comparison.
        byte[] alone = Files.readAllBytes(new File(Feedback.SS_PATH).toPath());
        AlertDialog dialog = new AlertDialog.Builder(app).setMessage("A dialog over the map").create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // The second capture combines the screen with the dialog; the result keeps the width of
        // the activity's decor view and differs from the first capture.
        start(app, dialog);
        Bitmap combined = BitmapFactory.decodeFile(Feedback.SS_PATH);
        assertNotNull(combined);
        assertEquals(app.getWindow().getDecorView().getWidth(), combined.getWidth());
        assertFalse(java.util.Arrays.equals(alone, Files.readAllBytes(new File(Feedback.SS_PATH).toPath())));
    }
}
