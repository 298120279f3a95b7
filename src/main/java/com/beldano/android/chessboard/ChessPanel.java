/*
 * A square SurfaceView that hosts the chess board and owns a ChessDrawThread for exactly as long
 * as its surface exists. surfaceCreated builds the thread from the callback, options and view
 * options set earlier, applies any pending state and starts it. surfaceDestroyed saves the board
 * into mSavedState, stops and joins the thread, and clears mThread. Each public update forwards to
 * the thread and requests one frame with PanelRenderType.Single, and does nothing while there is
 * no surface. setCallback and setOptions take effect only for threads created afterwards, and the
 * synchronized methods keep surface callbacks and updates from interleaving.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.beldano.android.chessboard.markers.CustomMarker;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboard.structures.BoardViewOptions;
import com.beldano.android.chessboardlibrary.R;
import com.beldano.gamer.OverlapRule;

import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class ChessPanel extends SurfaceView implements SurfaceHolder.Callback,
        PanelDrawThread.DrawThreadCallback {
    /**
     * Kept so surfaceCreated can build a new draw thread every time the surface is recreated.
     */
    private final Context mContext;
    /**
     * Filled from XML attributes once, in the constructor, and passed to every draw thread created
     * later.
     */
    private final BoardViewOptions mBoardViewOptions = new BoardViewOptions();

    // Thread for drawing operations with the board
    private ChessDrawThread mThread;
    // Callback for handling events from the board
    private BoardCallback mCallback = null;
    // General config for the board
    private BoardOptions mBoardOptions = null;

    //interactionEnabled flag sets the availability of interaction with the board
    private boolean mInteractionEnabled = true;
    /**
     * Receives the board state in surfaceDestroyed, so saveChessPanelState can still return it
     * while no thread exists.
     */
    private final Bundle mSavedState = new Bundle();
    /**
     * State handed to loadChessPanelState while there was no thread; applied to the next thread
     * and then cleared in surfaceCreated.
     */
    private Bundle mStateToLoad = null;

    //This handler is responsible for removing panels background after the scene is drawn
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 1 comes from onPredrawFinished. The no-argument Handler is tied to the
            // looper of the thread that built the panel, so the background is cleared there and
            // not on the draw thread.
            if (message.what == 1) {
                // Remove the visible background -- it has been used in the scene, no need to draw that each time
                setBackgroundResource(0);
            }
        }
    };

    public ChessPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Register for callbacks to SurfaceHolder
        getHolder().addCallback(this);
        // Set the pixel format of the surface
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // With the transparent format set above, this places the surface above other surfaces in
        // the window, and transparent pixels show the window behind.
        setZOrderMediaOverlay(true);
        setFocusableInTouchMode(true);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ChessPanel);
        // Defaults are an opaque white border and a border width of 0 when the attributes are
        // absent.
        mBoardViewOptions.borderColor = attributes.getColor(R.styleable.ChessPanel_chessPanelBorderColor, 0xffffffff);
        mBoardViewOptions.borderWidth = attributes.getDimensionPixelSize(R.styleable.ChessPanel_chessPanelBorderWidth, 0);
        mBoardViewOptions.background = attributes.getDrawable(R.styleable.ChessPanel_chessPanelBackground);
        // With no background attribute, the theme's windowBackground is used only if it resolves
        // to a color. A drawable or any other type leaves the background transparent.
        if (mBoardViewOptions.background == null) {
            int backgroundColor = Color.TRANSPARENT;
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                backgroundColor = typedValue.data;
            }
            mBoardViewOptions.background = new ColorDrawable(backgroundColor);
        }
        // Recycled only after every attribute has been read.
        attributes.recycle();
    }

    public void setCallback(BoardCallback callback) {
        mCallback = callback;
    }

    public void setOptions(BoardOptions options) {
        mBoardOptions = options;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Stays false when interaction is disabled and no callback is set, so the view does not
        // consume that gesture.
        boolean res = false;
        if (mInteractionEnabled) {
            if (mThread != null) {
                res = mThread.doTouchEvent(event);
                // Each forwarded touch asks the thread for a single redraw so that the result of
                // the touch becomes visible.
                mThread.setRenderType(PanelRenderType.Single);
            } else {
                // Without a surface and thread, the event falls back to default SurfaceView
                // handling.
                res = super.onTouchEvent(event);
            }
        } else if (mCallback != null) {
            // On an inactive board, report the finished touch and consume the rest of the gesture
            if (event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP) {
                // res stays false on the up event, so the finishing event itself is reported as
                // not consumed.
                mCallback.onInactiveBoardTouched();
            } else {
                res = true;
            }
        }
        return res;
    }

    public void touchPiece(DrawablePiece touchedPiece) {
        if (mThread != null) {
            mThread.touchPiece(touchedPiece);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mThread != null) {
            mThread.setSurfaceSize(width, height);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        // Create the thread for drawing operations and start it
        mThread = new ChessDrawThread(getHolder(), this, mContext, mBoardOptions, mBoardViewOptions, mCallback);
        // Pending state is loaded before start so the first frame already shows the restored
        // board.
        if (mStateToLoad != null) {
            mThread.loadChessDrawThreadState(mStateToLoad);
            mStateToLoad = null;
        }
        mThread.setRunning(true);
        mThread.start();

        if (mCallback != null) {
            // Called after the thread is running, so callbacks made from here can reach the board.
            mCallback.onBoardCreated();
        }
        if (mThread != null) {
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // Stop the thread and wait till it finished its job
        mThread.saveChessDrawThreadState(mSavedState);
        mThread.setRunning(false);
        mThread.notifyThread();
        boolean retry = true;
        // Interruptions are ignored and the join is retried, so this method returns only after the
        // thread has finished and can no longer use the surface.
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException ignored) {
            }
        }
        // A null thread marks the panel as having no surface; every forwarding method checks for
        // it.
        mThread = null;
    }

    @Override
    public void onPredrawFinished() {
        // Called by the draw thread; posting to the handler moves the background change onto the
        // handler's thread.
        mHandler.sendEmptyMessage(1);
    }

    @Override
    public synchronized void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && mThread != null) {
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The side is the smaller dimension rounded down to a multiple of 8, so each of the 8
        // files gets whole pixels. For example, 1000×700 gives 700/8 = 87 and then 696. The
        // measure spec modes are ignored, so an UNSPECIFIED size of 0 gives 0.
        int sizeRestricted = (Math.min(height, width) / 8) * 8;
        setMeasuredDimension(sizeRestricted, sizeRestricted);
    }

    public synchronized void pauseRendering() {
        if (mThread != null)
            mThread.pauseRendering();
    }

    public void resumeRendering() {
        // Same as resumeRendering(false).
        resumeRendering(false);
    }

    public synchronized void resumeRendering(boolean update) {
        if (mThread != null)
            mThread.resumeRendering(update);
    }

    public synchronized void updatePosition(byte[] pieces, byte[] places) {
        if (mThread != null) {
            mThread.updatePosition(pieces, places);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void updateOptions(BoardOptions options) {
        if (mThread != null) {
            mThread.updateOptions(options);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized DrawablePiece getPickedPiece() {
        return mThread != null ? mThread.getPickedPiece() : null;
    }

    public synchronized void setPickedPiece(DrawablePiece picked) {
        if (mThread != null) {
            mThread.setPickedPiece(picked);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void setOverlapRule(OverlapRule rule) {
        if (mThread != null) {
            mThread.setOverlapRule(rule);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void updateHighlightCells(List<Point> cells) {
        if (mThread != null) {
            mThread.updateHighlightCells(cells);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void updateMarkerType(String markerKey, CustomMarker newMarkerType) {
        if (mThread != null) {
            mThread.updateMarkerType(markerKey, newMarkerType);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void updateMarkerCords(String markerKey, byte from, byte to) {
        if (mThread != null) {
            mThread.updateMarkerCords(markerKey, from, to);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void deleteMarker(String markerKey) {
        if (mThread != null) {
            mThread.deleteMarker(markerKey);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void addMarker(String markerKey, CustomMarker markerType) {
        if (mThread != null) {
            mThread.addMarker(markerKey, markerType);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized boolean animateMove(byte from, byte to, int refreshInterval, int duration) {
        // Returns false while there is no draw thread.
        return mThread != null && mThread.animateMove(from, to, refreshInterval, duration);
    }

    public synchronized void setInactiveElements(String sequence) {
        if (mThread != null) {
            mThread.setInactiveElements(sequence);
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    public synchronized void redraw() {
        if (mThread != null) {
            mThread.setRenderType(PanelRenderType.Single);
        }
    }

    /**
     * Not synchronized; onTouchEvent reads the flag on the next touch.
     */
    public void setInteractionEnabled(boolean value) {
        mInteractionEnabled = value;
    }

    public synchronized boolean isDrawThreadCreated() {
        return mThread != null;
    }

    public synchronized void saveChessPanelState(Bundle savedState) {
        // A live thread gives its current state. Otherwise the state saved at the last
        // surfaceDestroyed is copied, which is empty if the surface never existed.
        if (mThread != null) {
            mThread.saveChessDrawThreadState(savedState);
        } else {
            savedState.putAll(mSavedState);
        }
        // The interaction flag is added in both cases, so it is restored even if no board state
        // was saved.
        savedState.putBoolean("key_interraction_enabled", mInteractionEnabled);
    }

    public synchronized void loadChessPanelState(Bundle savedState) {
        // A null bundle is ignored entirely, leaving both the board and the interaction flag
        // unchanged.
        if (savedState != null) {
            if (mThread != null) {
                mThread.loadChessDrawThreadState(savedState);
            } else {
                // Only the reference is kept, so the board sees the bundle's contents at the time
                // surfaceCreated runs.
                mStateToLoad = savedState;
            }
            // A bundle without this key yields false, which disables interaction.
            setInteractionEnabled(savedState.getBoolean("key_interraction_enabled"));
        }
    }
}
