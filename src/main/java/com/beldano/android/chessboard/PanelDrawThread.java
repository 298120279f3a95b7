package com.beldano.android.chessboard;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws on a surface whenever a frame is requested. The first frame also gets preDraw, after which
 * the host is told through onPredrawFinished. Rendering can be paused by nested
 * pauseRendering/resumeRendering pairs from any thread; frames requested meanwhile are drawn on
 * the last resume.
 */
public abstract class PanelDrawThread extends Thread {
    public interface DrawThreadCallback {
        void onPredrawFinished();
    }

    private final SurfaceHolder mSurfaceHolder;
    private final DrawThreadCallback mCallback;
    private final Object mLock = new Object();
    private boolean mRunning = false;
    private PanelRenderType mRenderType = PanelRenderType.None;
    private int mPauseCount = 0;
    private boolean mPredrawn = false;

    public PanelDrawThread(SurfaceHolder surfaceHolder, DrawThreadCallback callback) {
        mSurfaceHolder = surfaceHolder;
        mCallback = callback;
    }

    protected abstract void preDraw(Canvas canvas);

    protected abstract void draw(Canvas canvas);

    @Override
    public void run() {
        while (true) {
            synchronized (mLock) {
                while (mRunning && (mRenderType == PanelRenderType.None || mPauseCount > 0)) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (!mRunning)
                    return;
                mRenderType = PanelRenderType.None;
            }

            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (canvas == null)
                continue;
            try {
                if (!mPredrawn) {
                    preDraw(canvas);
                    mPredrawn = true;
                    mCallback.onPredrawFinished();
                }
                draw(canvas);
            } finally {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void setRenderType(PanelRenderType renderType) {
        synchronized (mLock) {
            mRenderType = renderType;
            mLock.notifyAll();
        }
    }

    public void setRunning(boolean running) {
        synchronized (mLock) {
            mRunning = running;
        }
    }

    public void notifyThread() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    public void pauseRendering() {
        synchronized (mLock) {
            mPauseCount++;
        }
    }

    /**
     * @param update request a frame even if none was asked for while paused
     */
    public void resumeRendering(boolean update) {
        synchronized (mLock) {
            if (mPauseCount > 0)
                mPauseCount--;
            if (update)
                mRenderType = PanelRenderType.Single;
            mLock.notifyAll();
        }
    }
}
