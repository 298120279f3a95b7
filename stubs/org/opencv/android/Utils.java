// Stand-in for OpenCV's Android helper org.opencv.android.Utils (Debian's OpenCV has no Android part):
// matToBitmap, the one member the app calls, copies an 8-bit RGBA, RGB or grey Mat into an ARGB_8888 Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgba = mat;
        if (mat.channels() != 4) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, mat.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGB2RGBA);
        }
        int width = rgba.cols();
        int height = rgba.rows();
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        if (rgba != mat) {
            rgba.release();
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xFF) << 24 | (bytes[4 * i] & 0xFF) << 16
                    | (bytes[4 * i + 1] & 0xFF) << 8 | (bytes[4 * i + 2] & 0xFF);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
