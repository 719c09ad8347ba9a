package com.lanredor.ramani.mapsapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.time.Duration;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.robolectric.Robolectric;

/**
 * The caller's part of a map test: an app activity with a FrameLayout holding a real vtm MapView.
 * No GL thread draws, so frame() ends each frame by hand to let the map go on.
 */
public class MapFixture {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout frame = new FrameLayout(activity);
    public final MapView mapView = new MapView(activity);
    public final Map map = mapView.map();

    public MapFixture() {
        frame.addView(mapView, new FrameLayout.LayoutParams(400, 600));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        map.setMapPosition(0, 0, 1 << 10);
        frame();
    }

    /** Ends the frame that no GL thread draws, with its frame time, then runs what the map posted. */
    public void frame() {
        MapRenderer.frametime = System.currentTimeMillis();
        map.doneFrame(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drives frames for a while of real time, as the map's animator counts it. */
    public void frames(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            map.updateMap(true);
            frame();
        }
    }

    /** The view pixel of a point. */
    public Point pixel(GeoPoint geoPoint) {
        Point point = new Point();
        map.viewport().toScreenPoint(geoPoint, point);
        point.x += mapView.getWidth() / 2.0;
        point.y += mapView.getHeight() / 2.0;
        return point;
    }

    /** A finger down and up at a view pixel, then the double-tap timeout that a tap waits for. */
    public void tap(Point pixel) {
        touch(pixel, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        frame();
    }

    /** A finger held at a view pixel past the long-press timeout. */
    public void longPress(Point pixel) {
        touch(pixel, ViewConfiguration.getLongPressTimeout() + 100);
        frame();
    }

    private void touch(Point pixel, long hold) {
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) pixel.x, (float) pixel.y, 0));
        if (hold > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) pixel.x, (float) pixel.y, 0));
    }
}
