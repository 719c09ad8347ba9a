/*
 * Helpers for feedback screenshots and their storage. The code resolves and creates folders,
 * deletes image files, builds time-stamped names and logs debug output. It also merges a dialog
 * bitmap onto a main bitmap and reads an OpenGL framebuffer region into an Android bitmap.
 */
package com.lanredor.ramani.feedback.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class Utils {

    public static File getFile(String path) {
        File appDir;
        // From KitKat on, the path is used as the type argument to the public external storage
        // directory; older versions use it directly as a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appDir = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(path)));
        } else {
            appDir = new File(path);
        }
        return appDir;
    }


    public static Bitmap combineImages(Bitmap bmMain, Bitmap bmDialog) {
        return combineImages(bmMain, bmDialog,
                0, 0,   // Coordinates of bmMain
                0, 0,       // Coordinates of bmDialog
                Bitmap.Config.ARGB_8888);
    }

    /**
     * The result always has bmMain's size, so any part of bmDialog drawn past its edges is
     * clipped. With a null dialog the result is a copy of bmMain at its offset.
     */
    public static Bitmap combineImages(Bitmap bmMain, Bitmap bmDialog,
                                       float mainMarginLeft, float mainMarginTop,
                                       float dialogMarginLeft, float dialogMarginTop,
                                       Bitmap.Config config) {
        int width, height;
        width = bmMain.getWidth();
        height = bmMain.getHeight();

        Bitmap cs = Bitmap.createBitmap(width, height, config);

        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(bmMain, mainMarginLeft, mainMarginTop, null);
        if (bmDialog != null)
            comboImage.drawBitmap(bmDialog, dialogMarginLeft, dialogMarginTop, null);

        return cs;
    }


    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl)
    {
        // Two w*h arrays are used: one receives the raw GL rows, the other holds the flipped and
        // recoloured pixels for the bitmap.
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);


        try
        {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

            // GL rows start at the bottom, so write them to the bitmap in reverse order
            for (int i = 0; i < h; i++)
            {
                int offset1 = i * w;
                int offset2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++)
                {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Worked example: raw 0xFF0000FF gives blue 0x00 and red 0x00FF0000; with
                    // alpha and green kept, the result is 0xFFFF0000, opaque red in the ARGB
                    // layout Bitmap expects.
                    int blue = (texturePixel >> 16) & 0xFF;
                    int red = (texturePixel << 16) & 0x00FF0000;
                    int newPixel = (texturePixel & 0xFF00FF00) | red | blue; // keep alpha and green, swap red and blue
                    bitmapSource[offset2 + j] = newPixel;
                }
            }
        }
        catch (GLException e)
        {
            Log.e("GLException", "createBitmapFromGLSurface: " + e.toString());
            // A GL read error yields null instead of a partial bitmap.
            return null;
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }

    public static boolean deleteImage(String filePath) {
        File file = new File(filePath);
        // Returns false if the file is missing or cannot be removed.
        return file.delete();
    }

    public static String getDirectoryPath(String directory) {
        File appDir = getFile(directory);
        // Anything already at that path counts as existing and is returned unchanged; if creation
        // fails, the method returns an empty string instead of a path.
        if (!appDir.exists()) {
            if (appDir.mkdirs()) {
                return appDir.getAbsolutePath();
            } else
                return "";
        }
        return appDir.getAbsolutePath();
    }

    /**
     * @return the absolute path of the app's own picture folder of that name, created when missing
     */
    public static String getDirectoryPath(Context context, String directory) {
        File appDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), directory);
        // The mkdirs result is ignored, so the path is returned even when creation failed.
        appDir.mkdirs();
        return appDir.getAbsolutePath();
    }

    public static void Logging(String tag, String message) {
        Log.d(tag, message);
    }

    public static String getName(String name) {
        // The name and the local timestamp are joined by a single space.
        String timeStamp = getCurrentTime("yyyy-MM-dd HH:mm:ss");
        return name + " " + timeStamp;
    }

    public static String getCurrentTime(String timeFormat) {
        // A new formatter is built on each call, using the default locale and time zone; format
        // accepts the millisecond count as a number.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        return sdf.format(System.currentTimeMillis());
    }

}
