package com.beldano.android.chessboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Process-wide cache of piece bitmaps of the piece theme chosen in the preferences, scaled to the
 * size last asked for. Pieces are looked up in raw as the theme prefix plus colour ('w' or 'b') and
 * piece letter. Drawing codes of the position setup's mode 2 map to image files instead.
 */
public class DrawableFactory {
    /**
     * The preference index selects an entry.
     */
    private static final String[] mPieceThemes = {
        "themes_piece_plain_"
    };

    @SuppressLint("StaticFieldLeak")
    private static DrawableFactory mInstance;

    private final Context mContext;
    private final String mTheme;
    private final HashMap<Byte, Bitmap> mCache = new HashMap<>();
    private int mCacheSize = 0;
    private Hashtable<Byte, String> mDrawingTable = new Hashtable<>();

    private DrawableFactory(Context context) {
        mContext = context.getApplicationContext();
        int nTheme = ChessBoardPreferences.getPiecePreferences(context);
        // An index past the end falls back to the first theme.
        mTheme = mPieceThemes[nTheme >= 0 && nTheme < mPieceThemes.length ? nTheme : 0];
    }

    public synchronized static DrawableFactory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DrawableFactory(context);
        }
        return mInstance;
    }

    public synchronized void setDrawingTable(Hashtable<Byte, String> table) {
        mDrawingTable = table;
        mCache.clear();
    }

    /**
     * @return the bitmap of the piece code sized sizePx square, or null if it has no image
     */
    public synchronized Bitmap getPieceBitmap(byte piece, int sizePx) {
        if (sizePx <= 0)
            return null;
        if (sizePx != mCacheSize) {
            mCache.clear();
            mCacheSize = sizePx;
        }
        if (mCache.containsKey(piece))
            return mCache.get(piece);

        Bitmap source = decode(piece);
        Bitmap bitmap = source != null ? Bitmap.createScaledBitmap(source, sizePx, sizePx, true) : null;
        mCache.put(piece, bitmap);
        return bitmap;
    }

    private Bitmap decode(byte piece) {
        String path = mDrawingTable.get(piece);
        if (path != null)
            return BitmapFactory.decodeFile(path);

        int kind = piece & 0x0F;
        if (kind < 1 || kind > 6)
            return null;
        String name = mTheme + (piece < 0x10 ? "w" : "b") + " pnbrqk".charAt(kind);
        int resourceId = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
        return resourceId != 0 ? BitmapFactory.decodeResource(mContext.getResources(), resourceId) : null;
    }
}
