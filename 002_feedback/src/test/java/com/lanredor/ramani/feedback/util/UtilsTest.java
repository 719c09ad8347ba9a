package com.lanredor.ramani.feedback.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void glPixelsTurnIntoATopDownArgbBitmap() {
        // what glReadPixels gives: rows bottom-up, each pixel's RGBA bytes read as 0xAABBGGRR
        final int[] rows = {0xFF0000FF, 0xFF00FF00, 0x80FF0000, 0xFFFFFFFF};
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                ((IntBuffer) args[6]).put(rows);
            }
            return null;
        });
        Bitmap bitmap = Utils.createBitmapFromGLSurface(0, 0, 2, 2, gl);
        // the bottom GL row is the bitmap's last row; red and blue swap
        assertEquals(0xFFFF0000, bitmap.getPixel(0, 1));
        assertEquals(0xFF00FF00, bitmap.getPixel(1, 1));
        assertEquals(0x800000FF, bitmap.getPixel(0, 0));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(1, 0));
    }
}
