/*
 * Shows chess piece images on a SurfaceView, either as a material balance with each side packed
 * from opposite ends or as captured pieces in runs of eight. The view reads its background and
 * orientation from XML attributes, keeps its own copy of the piece list and an options object, and
 * hands both to a private DrawThread created in surfaceCreated and stopped in surfaceDestroyed.
 * Each setter updates the view's state, then, only if a thread exists, pushes it across and
 * requests a single render. The thread computes cell size and placement from the panel size on
 * every draw, and the view's handler clears the view background when onPredrawFinished is called.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beldano.android.chessboardlibrary.R;

import java.util.ArrayList;

public class BalancePanel extends SurfaceView implements SurfaceHolder.Callback, PanelDrawThread.DrawThreadCallback {

    // Surface view draw thread
    private DrawThread mDrawThread = null;

    // Balance panel background
    private Drawable mBackgroundDrawable;

    // Current piece balance to draw
    private final ArrayList<Integer> mBalance = new ArrayList<>();

    // Balance panel options for draw thread
    private BalancePanelOptions mOptions = new BalancePanelOptions();

    private final Context mContext;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    BalancePanel.this.setBackgroundResource(0);
                    break;
                }
            }
        }
    };

    /**
     * Falls back to the theme's windowBackground only when it resolves to a color; a drawable
     * window background yields a black ColorDrawable instead. An orientation attribute of 1
     * selects vertical layout, and any other value keeps horizontal.
     */
    public BalancePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BalancePanel);

        mBackgroundDrawable = a.getDrawable(R.styleable.BalancePanel_balanceBackground);
        if (mBackgroundDrawable == null) {
            TypedValue colorValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.windowBackground, colorValue, true);

            int backgroundColor;
            if(colorValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && colorValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                backgroundColor = colorValue.data;
            } else {
                // windowBackground is not a color, probably a drawable
                backgroundColor = Color.BLACK;
            }
            mBackgroundDrawable = new ColorDrawable(backgroundColor);
        }

        int orientation = a.getInt(R.styleable.BalancePanel_balanceOrientation, 0);
        if (orientation == 1) {
            mOptions.VerticallyOriented = true;
        }

        a.recycle();
    }

    /**
     * Copies the caller's list, so later changes to it do not reach the panel; the thread then
     * copies again under its own lock.
     */
    public void setBalance(ArrayList<Integer> balance) {
        mBalance.clear();
        mBalance.addAll(balance);

        if (mDrawThread != null) {
            mDrawThread.setBalance(mBalance);
            mDrawThread.setRenderType(PanelRenderType.Single);
        }
    }

    /**
     * Returns without a redraw when the flag already has the requested value; setShowCaptured
     * follows the same rule.
     */
    public synchronized void setInverted(boolean inverted) {
        if (mOptions.Inverted != inverted) {
            mOptions.Inverted = inverted;
            if (mDrawThread != null) {
                mDrawThread.setOptions(mOptions);
                mDrawThread.setRenderType(PanelRenderType.Single);
            }
        }
    }

    public synchronized void setShowCaptured(boolean showCaptured) {
        if ((mOptions.ShowCaptured != showCaptured)) {
            mOptions.ShowCaptured = showCaptured;
            if (mDrawThread != null) {
                mDrawThread.setOptions(mOptions);
                mDrawThread.setRenderType(PanelRenderType.Single);
            }
        }
    }

    // Surface view callback implementation
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Update surface size and redraw
        if (mDrawThread != null) {
            // Replaces the getWidth and getHeight values the thread was given in surfaceCreated
            // with the surface's reported size.
            mDrawThread.setSurfaceSize(width, height);
            mDrawThread.setRenderType(PanelRenderType.Single);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is built on every surface creation and fully configured before start, so
        // its first render has background, size, options and balance.
        mDrawThread = new DrawThread(mContext, getHolder(), this);
        mDrawThread.setBackgroundDrawable(mBackgroundDrawable);
        mDrawThread.setSurfaceSize(getWidth(), getHeight());
        mDrawThread.setOptions(mOptions);
        mDrawThread.setBalance(mBalance);
        mDrawThread.setRenderType(PanelRenderType.Single);
        mDrawThread.setRunning(true);
        mDrawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopDrawThread();
    }

    @Override
    public void onPredrawFinished() {
        // Passes the work to the handler's thread, since the view's background is changed there
        // rather than on the draw thread.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Clears the run flag and calls notifyThread, then joins; an InterruptedException only repeats
     * the join, so the method returns only after the thread has ended. The field is then nulled so
     * setters stop forwarding to it.
     */
    public void stopDrawThread() {
        if (mDrawThread != null) {
            boolean retry = true;
            mDrawThread.setRunning(false);
            mDrawThread.notifyThread();
            while (retry) {
                try {
                    mDrawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            mDrawThread = null;
        }
    }

    // Draw thread implementation
    private static class DrawThread extends PanelDrawThread {
        private final Context mContext;

        private final DrawableFactory mDrawableFactory;
        private final BoardFactory mBoardFactory;

        /**
         * Two locks split the shared state: mBalance guards the list, the options reference and
         * the background drawable reference, while mPanelSize guards the size and the drawable's
         * bounds; draw takes mBalance first, then mPanelSize.
         */
        private BalancePanelOptions mOptions = new BalancePanelOptions();
        /**
         * Recomputed on each draw with a non-empty list; 40 applies only until then.
         */
        private int mCellSize = 40;
        /**
         * Per-side cell counters for the rect helpers; draw resets both to zero before layout, and
         * each helper call advances one.
         */
        private int wCount = 0;
        private int bCount = 0;
        /**
         * Theme square drawn under each piece; stays null if the resource lookup throws in the
         * constructor.
         */
        private Bitmap mBackground;
        private Drawable mBackgroundDrawable = null;
        private final Point mPanelSize = new Point();
        private final ArrayList<Integer> mBalance = new ArrayList<>();

        public DrawThread(Context context, SurfaceHolder surfaceHolder, DrawThreadCallback callback) {
            super(surfaceHolder, callback);
            mContext = context;

            mDrawableFactory = DrawableFactory.getInstance(context);
            mBoardFactory = BoardFactory.getInstance(context);

            try {
                mBackground = mBoardFactory.getWhite();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        public void setSurfaceSize(int width, int height) {
            synchronized (mPanelSize) {
                mPanelSize.set(width, height);
                if(mBackgroundDrawable != null) {
                    // Bounds follow the panel so the drawable fills the whole surface.
                    mBackgroundDrawable.setBounds(0, 0, mPanelSize.x, mPanelSize.y);
                }
            }
        }

        public void setBalance(ArrayList<Integer> balance) {
            synchronized (mBalance) {
                mBalance.clear();
                mBalance.addAll(balance);
            }
        }

        public void setOptions(BalancePanelOptions options) {
            synchronized (mBalance) {
                mOptions = options;
            }
        }

        public void setBackgroundDrawable(Drawable background) {
            synchronized (mBalance) {
                mBackgroundDrawable = background;
            }
        }

        /**
         * Picks the mirror axis from orientation: vertical panels flip top and bottom, horizontal
         * ones left and right; both return the rect unchanged unless Inverted is set.
         */
        private Rect invert(Rect rect) {
            if (mOptions.VerticallyOriented) {
                return invertY(rect);
            } else {
                return invertX(rect);
            }
        }

        private Rect invertY(Rect rect) {
            if (!mOptions.Inverted) {
                return rect;
            }
            // Mirrors in place: with height 400 and cell 40, a rect at top 0 becomes top 360,
            // bottom 400; the formulas assume the rect is exactly one cell tall.
            int ny = mPanelSize.y - rect.top;
            rect.top = ny - mCellSize;
            ny = mPanelSize.y - rect.bottom;
            rect.bottom = ny + mCellSize;
            return rect;
        }

        private Rect invertX(Rect rect) {
            if (!mOptions.Inverted) {
                return rect;
            }
            int nx = mPanelSize.x - rect.left;
            rect.left = nx - mCellSize;
            nx = mPanelSize.x - rect.right;
            rect.right = nx + mCellSize;
            return rect;
        }

        /**
         * White cells grow from the bottom (vertical) or left (horizontal) and black cells from
         * the top or right, so the two sides meet toward the middle. Example, horizontal, width
         * 400, cell 40: the first black piece gets left 360, the second 320.
         */
        private Rect getDrawRectBalance(boolean white) {
            int left = 0, top = 0;
            if (white) {
                if (mOptions.VerticallyOriented) {
                    top = mPanelSize.y - mCellSize * (wCount + 1);
                } else {
                    left = mCellSize * (wCount);
                }
                ++wCount;
            } else {
                if (mOptions.VerticallyOriented) {
                    top = mCellSize * (bCount);
                } else {
                    left = mPanelSize.x - mCellSize * (bCount + 1);
                }
                ++bCount;
            }

            return invert(new Rect(left, top, left + mCellSize, top + mCellSize));
        }

        /**
         * Places pieces in runs of eight, across rows for horizontal panels and down columns for
         * vertical ones; a white piece advances bCount and a black piece wCount. Example,
         * horizontal, width 640, cell 40: the ninth white piece has count 8, so left = 640 - 40 =
         * 600 and top = 40, starting a second row from the right.
         */
        private Rect getDrawRectCaptured(boolean white) {
            int left = 0, top = 0;
            if (white) {
                if (mOptions.VerticallyOriented) {
                    left = (bCount / 8) * mCellSize;
                    top = (bCount % 8) * mCellSize;
                } else {
                    left = mPanelSize.x - (bCount % 8 + 1) * mCellSize;
                    top = (bCount / 8) * mCellSize;
                }
                ++bCount;
            } else {
                if (mOptions.VerticallyOriented) {
                    left = (wCount / 8) * mCellSize;
                    top = mPanelSize.y - mCellSize * (wCount % 8 + 1);
                } else {
                    left = (wCount % 8) * mCellSize;
                    top = (wCount / 8) * mCellSize;
                }
                ++wCount;
            }

            return invert(new Rect(left, top, left + mCellSize, top + mCellSize));
        }

        @Override
        protected void preDraw(Canvas canvas) {
            // Paints only the background drawable, without pieces.
            synchronized(mPanelSize) {
                if (mBackgroundDrawable != null) {
                    mBackgroundDrawable.draw(canvas);
                }
            }
        }

        @Override
        protected void draw(Canvas canvas) {
            synchronized (mBalance) {
                synchronized (mPanelSize) {
                    if (mBackgroundDrawable != null) {
                        mBackgroundDrawable.draw(canvas);
                    }
                }

                // An empty list leaves just the background painted; returning here also keeps the
                // divisions by list size below from dividing by zero.
                if (mBalance.size() <= 0) {
                    return;
                }

                synchronized(mPanelSize) {
                    wCount= 0;
                    bCount = 0;

                    // Calculating the cell size for pieces
                    if (mOptions.VerticallyOriented) {
                        // Two columns of sixteen cells, capped at 40 pixels.
                        if (mOptions.ShowCaptured) {
                            // w|b
                            mCellSize = Math.min(Math.min(mPanelSize.x / 2, mPanelSize.y / 16), 40);
                        } else {
                            // Example with a 100 by 300 panel and 10 pieces: min(min(100, 30), 60)
                            // = 30, so all ten fit along the height.
                            mCellSize = Math.min(Math.min(mPanelSize.x, mPanelSize.y / mBalance.size()), 60);
                        }
                    } else {
                        // Two rows of sixteen cells, capped at 40 pixels.
                        if (mOptions.ShowCaptured) {
                            // ww
                            // bb (0,0) (1,0)  (0,1) (1,1)
                            mCellSize = Math.min(Math.min(mPanelSize.y / 2, mPanelSize.x / 16), 40);
                        } else {
                            mCellSize = Math.min(Math.min(mPanelSize.y, mPanelSize.x / mBalance.size()), 60);
                        }
                    }
                }

                // A panel smaller than its divisor gives zero through integer division, for
                // instance width 10 over 16, and then only the background is drawn.
                if (mCellSize <= 0) {
                    return;
                }

                for (int i = 0; i < mBalance.size(); ++i) {
                    Integer piece = mBalance.get(i);
                    Rect place;
                    if (mOptions.ShowCaptured) {
                        // Values below 16 count as white; list order decides placement order
                        // within each side.
                        place = getDrawRectCaptured(piece < 16);
                    } else {
                        place = getDrawRectBalance(piece < 16);
                    }

                    // The int is narrowed to a byte for the lookup; when no bitmap comes back,
                    // neither square nor piece is drawn, though the cell was already claimed.
                    Bitmap pieceSkin = mDrawableFactory.getPieceBitmap(piece.byteValue(), mCellSize);
                    if (pieceSkin != null) {
                        canvas.drawBitmap(mBackground, null, place, null);
                        canvas.drawBitmap(pieceSkin, null, place, null);
                    }
                }
            }
        }
    }

    /**
     * One instance per view, shared by reference with the draw thread; all flags start false,
     * giving a non-inverted horizontal balance layout.
     */
    private static class BalancePanelOptions {
        boolean ShowCaptured = false;
        boolean Inverted = false;
        boolean VerticallyOriented = false;
    }
}
