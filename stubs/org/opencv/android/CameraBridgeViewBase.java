// Stand-in for OpenCV's Android camera view base org.opencv.android.CameraBridgeViewBase (Debian's OpenCV has no
// Android part, and there is no camera here): a plain View that starts the camera (connectCamera at the view's
// size) once it is enabled, allowed and laid out, hands each frame to the listener and draws the Mat it returns.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends View {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected int mMaxWidth;
    protected int mMaxHeight;

    private CvCameraViewListener2 listener;
    private boolean enabled;
    private boolean permissionGranted;
    private volatile boolean started;
    private Bitmap shown;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void setCameraPermissionGranted() {
        permissionGranted = true;
        checkState();
    }

    public void enableView() {
        enabled = true;
        checkState();
    }

    public void disableView() {
        enabled = false;
        checkState();
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    /** Called by the camera's thread for each frame; frames before onCameraViewStarted has returned are dropped. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        if (!started) {
            return;
        }
        Mat modified = listener.onCameraFrame(frame);
        if (modified == null) {
            return;
        }
        synchronized (this) {
            if (shown == null || shown.getWidth() != modified.cols() || shown.getHeight() != modified.rows()) {
                shown = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(modified, shown);
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkState();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (shown == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / shown.getWidth(), (float) getHeight() / shown.getHeight());
        int w = Math.round(shown.getWidth() * scale);
        int h = Math.round(shown.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        canvas.drawBitmap(shown, null, new Rect(left, top, left + w, top + h), null);
    }

    private void checkState() {
        boolean run = enabled && permissionGranted && getWidth() > 0 && getHeight() > 0;
        if (run == started) {
            return;
        }
        if (run) {
            connectCamera(getWidth(), getHeight());
            listener.onCameraViewStarted(getWidth(), getHeight());
            started = true;
        } else {
            started = false;
            disconnectCamera();
            listener.onCameraViewStopped();
        }
    }
}
