/*
 * Supplies board-square bitmaps for one theme chosen from stored preferences, loaded from raw
 * resources named by a theme prefix plus black, white or panel. A single process-wide instance is
 * created on first getInstance and kept until clear, so a changed preference takes effect only
 * after clear and a new getInstance. The three getters decode lazily under one lock, cache the
 * result and hand out copies, while the preview methods decode both squares afresh for any theme
 * index.
 */
package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BoardFactory {
    /**
     * Position in this array is the theme number stored in preferences.
     */
    private static final String[] mBoardThemes = {
        "themes_board_zalvezo_",
        "themes_board_wood_",
        "themes_board_blue_",
        "themes_board_marble_blue_",
        "themes_board_marble_green_",
        "themes_board_gray_",
        "themes_board_leather_",
        "themes_board_brick_",
        "themes_board_marble_purple_",
        "themes_board_fluffy_"
    };

    private final String mTheme;
    /**
     * Guards the three cached bitmaps, separate from the class lock used by getInstance and clear.
     */
    private final Object mLock = new Object();

    private Bitmap mBlack = null;
    private Bitmap mPanel = null;
    private Bitmap mWhite = null;

    private final Context mContext;

    @SuppressLint("StaticFieldLeak")
    private static BoardFactory mInstance;

    private BoardFactory(Context context) {
        mContext = context;

        int nTheme = ChessBoardPreferences.getBoardPreferences(context);
        // An index at or past the array length falls back to theme 0.
        mTheme = mBoardThemes[nTheme >= mBoardThemes.length ? 0 : nTheme];
    }

    public synchronized static BoardFactory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BoardFactory(context);
        }
        return mInstance;
    }

    public synchronized static void clear() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    public int getThemesCount() {
        return mBoardThemes.length;
    }

    /**
     * Decodes again when the cache is empty or was recycled, then returns an immutable ARGB_8888
     * copy, so a caller recycling its bitmap leaves the cache intact; getWhite and getPanel work
     * the same way.
     */
    public Bitmap getBlack() throws IllegalArgumentException {
        synchronized (mLock) {
            if (mBlack == null || mBlack.isRecycled()) {
                mBlack = getBitmap(mTheme + "black");
            }
            return mBlack.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public Bitmap getWhite() throws IllegalArgumentException {
        synchronized (mLock) {
            if (mWhite == null || mWhite.isRecycled()) {
                mWhite = getBitmap(mTheme + "white");
            }
            return mWhite.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public Bitmap getPanel() throws IllegalArgumentException {
        synchronized (mLock) {
            if (mPanel == null || mPanel.isRecycled()) {
                mPanel = getBitmap(mTheme + "panel");
            }
            return mPanel.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public Bitmap getCurrentThemePreviewImage(int size) {
        int nTheme = ChessBoardPreferences.getBoardPreferences(mContext);
        // An index past the end falls back to the first theme, as in the constructor.
        return getThemePreviewImage(nTheme >= mBoardThemes.length ? 0 : nTheme, size);
    }

    /**
     * Paints a two-by-two checker, white at top-left and bottom-right, black on the other
     * diagonal. With an odd size such as 101, squares are 50 pixels and a one-pixel strip at the
     * right and bottom stays unpainted.
     */
    public Bitmap getThemePreviewImage(int nTheme, int size) {
        int squareSize = size / 2;
        Bitmap img = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Bitmap black = getBitmap(mBoardThemes[nTheme] + "black");
        Bitmap white = getBitmap(mBoardThemes[nTheme] + "white");
        Canvas canvas = new Canvas(img);
        canvas.drawBitmap(white, null, new Rect(0, 0, squareSize, squareSize), null);
        canvas.drawBitmap(white, null, new Rect(squareSize, squareSize, squareSize * 2, squareSize * 2), null);
        canvas.drawBitmap(black, null, new Rect(0, squareSize, squareSize, squareSize * 2), null);
        canvas.drawBitmap(black, null, new Rect(squareSize, 0, squareSize * 2, squareSize), null);

        return img;
    }

    private Bitmap getBitmap(String name) {
        int resourceId = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, which surfaces as the
        // IllegalArgumentException the getters declare.
        if (resourceId == 0) {
            throw new IllegalArgumentException("Can't find resource: R.raw." + name);
        }

        return BitmapFactory.decodeResource(mContext.getResources(), resourceId);
    }
}
