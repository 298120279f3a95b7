// Stand-in for OpenCV's Android camera view org.opencv.android.JavaCameraView (Debian's OpenCV has no Android
// part, and there is no camera here). connectCamera opens android.hardware.Camera (Robolectric's shadow camera)
// for its parameters and starts a thread that reads the png/jpg files of the folder named by the system property
// chessvision.camera.dir in name order, one per frame (about 15 a second), repeating the last one; each becomes
// an RGBA Mat of the size asked for. No folder or no image in it: no frames.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.Arrays;

public class JavaCameraView extends CameraBridgeViewBase {
    private static final long FRAME_MS = 1000 / 15;

    protected Camera mCamera;

    private Thread thread;
    private volatile boolean running;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        mCamera = Camera.open();
        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewSize(width, height);
        // the field of view the app's network camera reports; the shadow camera has none
        params.set("horizontal-view-angle", "62.5841");
        params.set("vertical-view-angle", "50.1601");
        mCamera.setParameters(params);

        String dir = System.getProperty("chessvision.camera.dir");
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g)"));
        if (files == null || files.length == 0) {
            return true;
        }
        Arrays.sort(files);
        running = true;
        thread = new Thread(() -> readFrames(files, new Size(width, height)), "camera-frames");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void readFrames(File[] files, Size size) {
        Mat image = new Mat();
        Mat frame = new Mat();
        for (int i = 0; running; i++) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (i < files.length) {
                Mat read = Imgcodecs.imread(files[i].getPath());
                Imgproc.cvtColor(read, read, Imgproc.COLOR_BGR2RGBA);
                Imgproc.resize(read, image, size);
                read.release();
            }
            // one Mat handed out again and again, as a camera's frame buffer is
            image.copyTo(frame);
            deliverAndDrawFrame(() -> frame);
        }
    }
}
