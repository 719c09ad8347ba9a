/*
 * Checks that AsyncTaskHelper still lets a listener finish when that listener is added while the
 * background work is already running. Two latches order the threads. The first listener's work
 * opens working as soon as it starts, then blocks until the test has added the second listener and
 * opened added.
 */
package com.lanredor.ramani.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskHelperTest {

    private final List<String> finished = new ArrayList<>();
    /**
     * working opens once the background work has begun; added opens once the second listener is
     * registered.
     */
    private final CountDownLatch working = new CountDownLatch(1), added = new CountDownLatch(1);

    /** A listener whose work waits until the main thread has added another listener. */
    private final class Listener implements AsyncTaskHelper.TaskListener {
        final String name;

        Listener(String name) {
            this.name = name;
        }

        public void onPrepare() {
        }

        public void doInBackground() {
            working.countDown();
            try {
                added.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void onFinished() {
            finished.add(name);
        }
    }

    @Test
    public void aListenerAddedDuringTheWorkLetsItFinish() throws Exception {
        AsyncTaskHelper helper = new AsyncTaskHelper();
        helper.addListener(new Listener("first"));
        helper.start();
        working.await(5, TimeUnit.SECONDS);
        helper.addListener(new Listener("second"));
        added.countDown();
        // Polls at most 300 times, 10 ms apart, and idles the main looper each time so posted
        // callbacks can run; it stops at the first finished name.
        for (int i = 0; i < 300 && finished.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop stops as soon as one name arrives, so both onFinished calls must have run in
        // the same idle, in the order the listeners were added.
        assertEquals(Arrays.asList("first", "second"), finished);
    }
}
