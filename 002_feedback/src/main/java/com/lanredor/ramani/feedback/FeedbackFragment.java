/*
 * Feedback form shown above the drawing: it collects a type, a title and a description. When the
 * user sends, it writes the drawn overlay to a named JPEG in the capture directory on a worker
 * thread. It then reports the result to Feedback.listener and finishes the hosting activity.
 * Cancel removes only the form, leaving the drawing in place.
 */
package com.lanredor.ramani.feedback;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanredor.ramani.feedback.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Feedback form
 */
public class FeedbackFragment extends Fragment {

    private EditText titleInput, descInput;
    private String[] type;
    /**
     * Index into the type array; it stays 0 when the choice is hidden or nothing is checked, so
     * the radio buttons must appear in the same order as the feedbackType array.
     */
    private int typeIndex = 0;
    private String title, desc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        RadioGroup rGroup = view.findViewById(R.id.radioGroup);
        type = Objects.requireNonNull(getActivity()).getResources().getStringArray(R.array.feedbackType);

        titleInput = view.findViewById(R.id.feedback_title);
        descInput = view.findViewById(R.id.feedback_desc);

        // With the choice hidden, the first type label is always reported.
        rGroup.setVisibility(Feedback.showType ? View.VISIBLE : View.GONE);
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checked) {
                View radioButton = radioGroup.findViewById(checked);
                // Uses the child position, so any non-radio child placed before the buttons would
                // shift every index.
                typeIndex = radioGroup.indexOfChild(radioButton);
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored in fields because onPostExecute reads them after the background write.
                desc = descInput.getText().toString();
                title = titleInput.getText().toString();

                // Only the title is required; an empty description is sent as is.
                if (title.isEmpty()) {
                    titleInput.setError(
                            getActivity().getResources().getString(R.string.alert_empty));
                } else {
                    send();
                }
            }
        });
        // prevent touch events from propagating bellow fragment
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    /**
     * Remove current fragment
     */
    private void close() {
        // Removes just this form, so the activity and the current drawing remain and the user can
        // keep editing.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Write drawing layer to storage
     */
    @SuppressLint("StaticFieldLeak")
    private void send() {
        // Runs on the thread pool executor so the JPEG compression stays off the main thread.
        new AsyncTask<Void, Void, Void>() {
            WeakReference<Bitmap> weakBitmap;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The temporary capture is deleted first, and SS_PATH is repointed to a file
                    // named from SS_NAME, which is the path the listener receives.
                    Utils.deleteImage(Feedback.SS_PATH);
                    Feedback.SS_PATH = Feedback.SS_DIR + File.separator + Utils.getName(Feedback.SS_NAME) + ".jpg";
                    FileOutputStream fos = new FileOutputStream(new File(Feedback.SS_PATH));
                    // The overlay already contains the background plus strokes, so this one image
                    // is the full annotated screenshot.
                    weakBitmap = new WeakReference<>(Feedback.overlayBitmap);

                    // write the drawing layer (which already holds the background) as JPEG
                    weakBitmap.get().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    // Errors are only printed; onPostExecute still runs and reports the new path.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Throws if no listener was registered; otherwise the listener is called on the
                // main thread, and then the drawing activity is closed.
                Objects.requireNonNull(Feedback.listener).onFeedbackSend(type[typeIndex], title, desc, Feedback.SS_PATH);
                Objects.requireNonNull(getActivity()).finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
