package com.lanredor.ramani.mapsapi.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records the callbacks of a service listener; next() waits for one on the main looper, where
 * the services deliver them.
 */
public class ServiceRecorder implements RMMapServices.RMServiceListener, RMMapServices.AnimationListener {

    /** A callback: its task, its kind (string, array, bytes, failed, animation) and its value. */
    public static final class Call {
        public final RMMapServices.Task task;
        public final String kind;
        public final Object value;

        Call(RMMapServices.Task task, String kind, Object value) {
            this.task = task;
            this.kind = kind;
            this.value = value;
        }

        public String string() {
            return (String) value;
        }

        @Override
        public String toString() {
            return task + " " + kind + " " + value;
        }
    }

    private final List<Call> calls = new CopyOnWriteArrayList<>();

    /** Idles the main looper until done, for 30 s at the most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no callback", done.getAsBoolean());
    }

    public Call next() throws InterruptedException {
        idleUntil(() -> !calls.isEmpty());
        return calls.remove(0);
    }

    public void onStringResult(RMMapServices.Task task, String result) {
        calls.add(new Call(task, "string", result));
    }

    public void onStringArrayResult(RMMapServices.Task task, ArrayList<String> strings) {
        calls.add(new Call(task, "array", strings));
    }

    public void onByteResult(RMMapServices.Task task, InputStream bytes) {
        calls.add(new Call(task, "bytes", bytes));
    }

    public void onFailed(RMMapServices.Task task, String error) {
        calls.add(new Call(task, "failed", error));
    }

    public void onGetAnimation(ArrayList<InputStream> inputStream) {
        calls.add(new Call(null, "animation", inputStream));
    }
}
