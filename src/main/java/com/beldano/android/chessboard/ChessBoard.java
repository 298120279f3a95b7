/*
 * Draws an 8×8 chess board onto a Canvas and turns touch positions into board cells for a host
 * that supplies a BoardCallback. setSurfaceSize must run first: it sizes the cells and regions,
 * and until then mCellSize is 0, so render draws nothing. loadPosition fills the piece list.
 * pointerDownAt, pointerMoveTo and pointerUpAt ask the callback for commands that pick, drag, drop
 * and highlight pieces, while markers and animateMove add overlays and timed slides that ask the
 * host to redraw. Pieces, markers, highlights and the animation counter each have their own lock
 * because animation tasks run on a Timer thread.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import com.beldano.android.chessboard.gestures.BoardGesture;
import com.beldano.android.chessboard.gestures.BoardGestureDetector;
import com.beldano.android.chessboard.markers.CustomMarker;
import com.beldano.android.chessboard.markers.MarkerCallback;
import com.beldano.android.chessboard.markers.MoveMarker;
import com.beldano.android.chessboard.markers.PlaceMarker;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboard.structures.BoardViewOptions;
import com.beldano.android.chessboard.structures.PointerDownCommand;
import com.beldano.android.chessboard.structures.PointerDownInfo;
import com.beldano.android.chessboard.structures.PointerUpCommand;
import com.beldano.android.chessboard.structures.PointerUpInfo;
import com.beldano.gamer.Game;
import com.beldano.gamer.OverlapRule;
import com.beldano.gamer.Pieces;
import com.beldano.gamer.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MarkerCallback so markers can get cell geometry through getX, getY, getCellsize and
 * invert, and GesturesCallback so detected gestures reach the host.
 */
public class ChessBoard implements MarkerCallback, BoardGestureDetector.GesturesCallback {
    /**
     * Bundle keys under which saveChessBoardState and loadChessBoardState keep the active column
     * and row flags.
     */
    private static final String SAVED_STATE_IS_ACTIVEX = "key_is_activex";
    private static final String SAVED_STATE_IS_ACTIVEY = "key_is_activey";

    /**
     * The selected piece, or null when none is selected; pointerDownAt sets it, and a pointer-up
     * command, loadPosition or a starting gesture clears it.
     */
    private volatile DrawablePiece mPicked;
    
    /**
     * Side of one square in pixels; 0 until setSurfaceSize runs, and at least 1 afterwards.
     */
    private int mCellSize;
    
    private final Object mGamerPiecesLock = new Object();
    /**
     * Pieces keep column 0..7 left to right and row 0 at the top (the rank 8 side), before any
     * inversion is applied.
     */
    private final ArrayList<DrawablePiece> mGamerPieces = new ArrayList<>();

    private final Object mAnimationsLock = new Object();
    /**
     * Runs every animation task; loadPosition swaps in a new Timer because a cancelled Timer
     * cannot schedule more tasks.
     */
    private Timer mAnimationsTimer = new Timer();
    /**
     * Number of animations scheduled by animateMove that have not yet reached their last step.
     */
    private int mAnimationsRunning = 0;

    /** Is the whole column active? */
    private boolean[] mIsActiveX = new boolean[8];
    /**
     * Indexed by stored row, so index 0 is rank 8; a cell counts as active only when both its
     * column flag and its row flag are true.
     */
    private boolean[] mIsActiveY = new boolean[8];
    private int mTextHeight = 0;
    private int mTextWidth = 0;

    /**
     * mBoardRegion holds the 64 squares, mPanelRegion is the board grown by the margin on every
     * side, and mCoordRegion holds the baselines for the coordinate labels.
     */
    private final Rect mBoardRegion;
    private final Rect mPanelRegion;
    private final Rect mCoordRegion;
    private final Point mCanvasSize;
    private final Paint mPaint;

    private final Object mHighlightLock = new Object();
    private final ArrayList<Point> mHighlightedCells = new ArrayList<>();

    private OverlapRule overlapRule = OverlapRule.Allowed;

    /** Lock for all markers manipulations. */
    private final Object mMarkersLock = new Object();
    /** List of all visible markers */
    private final LinkedHashMap<String, CustomMarker> mMarkers;
    /**
     * Orders lower expectedLayer values first, so higher layers are drawn on top; Collections.sort
     * is stable, so markers on the same layer keep their insertion order.
     */
    private final Comparator<CustomMarker> mMarkersComparator = new Comparator<CustomMarker> () {
        @Override
        public int compare(CustomMarker lhs, CustomMarker rhs) {
            return lhs.expectedLayer() - rhs.expectedLayer();
        }
    };
    private final BoardCallback mCallback;
    private final Context mContext;
    private final BoardOptions mOptions;
    private final BoardViewOptions mViewOptions;
    private final DrawableFactory mDrawableFactory;
    private Bitmap mBlackBitmap;
    private Bitmap mWhiteBitmap;
    private Bitmap mPanelBitmap;
    /**
     * False when the board bitmaps could not be loaded; squares and panel tiles are then skipped
     * while everything else is still drawn.
     */
    private boolean mCanRenderBoard;
    /**
     * Null when the board was built off the main thread.
     */
    private final BoardGestureDetector mGestureDetector;

    public ChessBoard(Context context, BoardOptions options, BoardViewOptions voptions, BoardCallback callback) {
        mCallback = callback;
        mMarkers = new LinkedHashMap<>();

        mBoardRegion = new Rect();
        mPanelRegion = new Rect();
        mCoordRegion = new Rect();
        mCanvasSize = new Point();
        mPaint = new Paint();

        mContext = context;
        // Works on a copy, so later changes reach the board only through updateOptions.
        mOptions =  new BoardOptions(options);

        mViewOptions = voptions;

        mDrawableFactory = DrawableFactory.getInstance(context);
        try {
            BoardFactory boardFactory = BoardFactory.getInstance(context);
            mBlackBitmap = boardFactory.getBlack();
            mWhiteBitmap = boardFactory.getWhite();
            mPanelBitmap = boardFactory.getPanel();
            mCanRenderBoard = true;
        } catch (IllegalArgumentException e) {
            mCanRenderBoard = false;
            e.printStackTrace();
        }

        // Every column and row starts active.
        for (int i = 0 ; i < 8 ; i++)
            mIsActiveX[i] = mIsActiveY[i] = true;

        // The gesture detector is only created on the main looper thread; renderGesture and
        // pointerMoveTo allow it to be null, but processGestureEvent does not.
        if (Looper.myLooper() == Looper.getMainLooper())
            mGestureDetector = new BoardGestureDetector(context, mOptions, this);
        else mGestureDetector = null;
    }
        
    @Override
    public int invert(int line) {
        // Mirrors an index 0..7 when the board is inverted, for example 0→7 and 2→5. Applying it
        // twice gives back the input, so it maps both ways between screen slots and board indices.
        return mOptions.isInverted() ? 8 - line - 1 : line;
    }
    
    /**
     * Replaces all pieces; pieces[i] is placed at cell position[i].
     */
    public void loadPosition(byte[] pieces, byte[] position) {
        synchronized (mGamerPiecesLock) {
            synchronized (mAnimationsLock) {
                // Pending animations would move pieces that are about to be discarded, so they are
                // cancelled.
                if (mAnimationsRunning > 0) {
                    mAnimationsTimer.cancel();
                    mAnimationsTimer = new Timer();
                }
            }

            mPicked = null;
            mGamerPieces.clear();
            for (int i = 0; i < pieces.length; i++) {
                byte p = Utils.UncastleRook(pieces[i]);
                // A piece code of 0 after UncastleRook is treated as an empty slot.
                if (p == 0) continue;
                byte pos = position[i];
                if (pos > Game.getBoardSize()) continue;
                // The row is flipped so that rank 8 becomes stored row 0, the top of a
                // non-inverted board.
                mGamerPieces.add(new DrawablePiece(p, Utils.columnByCell(pos), 7 - Utils.rowByCell(pos)));
            }
        }
    }

    /**
     * Draws only the static layers: the background drawable, the squares and the inactive shading;
     * the squares wait until a cell size exists and the bitmaps loaded.
     */
    public void preRenderBackground(Canvas canvas) {
        if (mViewOptions.background != null)
            mViewOptions.background.draw(canvas);

        if (mCellSize > 0 && mCanRenderBoard) {
            renderBackground(canvas);
            renderInactive(canvas);
        }
    }

    /**
     * Layers go from bottom to top: background, squares, coordinates, background markers, resting
     * pieces, foreground markers, moving pieces, inactive shading and gesture trail.
     */
    public void render(Canvas canvas) {
        if (mCellSize > 0) {
            ArrayList<DrawablePiece> overs = new ArrayList<>();

            if (mViewOptions.background != null)
                mViewOptions.background.draw(canvas);

            // The background drawable is drawn before the clip and covers the whole canvas;
            // everything after it, including dragged pieces, is cut to the panel region.
            canvas.clipRect(mPanelRegion);
            if (mCanRenderBoard)
                renderBackground(canvas);

            synchronized (this) {
                if (mOptions.isShowCoordinates())
                    renderCoordinates(canvas);
                else renderSmallCoordinates(canvas);
            }

            renderBackgroundMarkers(canvas);

            // renderGamerPieces fills overs with moving pieces, and renderOverPieces draws them
            // later so they appear above the foreground markers.
            renderGamerPieces(canvas, overs);

            renderForegroundMarkers(canvas);

            renderOverPieces(canvas, overs);

            // The shading comes after the pieces so that pieces on inactive cells are dimmed too.
            renderInactive(canvas);

            renderGesture(canvas);

        }
    }

    private void renderGesture(Canvas canvas) {
        if (mGestureDetector != null) {
            if (mGestureDetector.isInProgress())
                mGestureDetector.render(canvas);
        }
    }

    /**
     * Draws the labels inside the board in black: letters near the bottom-right corner of each
     * bottom-row square, digits near the top-left corner of each row.
     */
    private void renderSmallCoordinates(Canvas canvas) {
        float[] cords = new float[2 * 8];

        mPaint.setColor(0xFF000000);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2);

        // Starts 1.25 text widths left of the first column's right edge and steps one cell per
        // column.
        int xcord = mBoardRegion.left + mCellSize - (mTextWidth + mTextWidth / 4);
        for (int i = 0 ; i < 8 ; i++) {
            // The character at string index invert(i) gets screen column i, so on an inverted
            // board the leftmost column shows 'h'.
            cords[2 * invert(i)] = xcord;
            cords[2 * invert(i) + 1] = mBoardRegion.bottom - mTextWidth / 4.0F;
            xcord += mCellSize;
        }
        canvas.drawPosText("abcdefgh", cords, mPaint);

        // Starts near the top of the bottom row and moves up one cell per step, so '1' labels the
        // bottom row unless the board is inverted.
        int ycord = (int) (mBoardRegion.bottom - mCellSize
                + (mTextHeight * 0.75 + mTextWidth / 4));
        for (int i = 0 ; i < 8 ; i++) {
            cords[2 * invert(i)] = mBoardRegion.left + mTextWidth / 4.0F;
            cords[2 * invert(i) + 1] = ycord;
            ycord -= mCellSize;
        }
        canvas.drawPosText("12345678", cords, mPaint);
    }

    /**
     * Draws white labels in the margin: letters above and below the board, digits to its left and
     * right, each centred on its column or row.
     */
    private void renderCoordinates(Canvas canvas) {
        float[] a2h8cords = new float[2 * 8];

        mPaint.setColor(0xFFFFFFFF);
        int xcord = mBoardRegion.left + (mCellSize - mTextWidth) / 2;
        for (int i = 0 ; i < 8 ; i++) {
            a2h8cords[2 * invert(i)] = xcord;
            a2h8cords[2 * invert(i) + 1] = mCoordRegion.bottom;
            xcord += mCellSize;
        }
        canvas.drawPosText("abcdefgh", a2h8cords, mPaint);

        xcord = mBoardRegion.left + (mCellSize - mTextWidth) / 2;
        for (int i = 0 ; i < 8 ; i++) {
            a2h8cords[2 * invert(i)] = xcord;
            a2h8cords[2 * invert(i) + 1] = mCoordRegion.top;
            xcord += mCellSize;
        }
        canvas.drawPosText("abcdefgh", a2h8cords, mPaint);

        // The baseline sits half of (cell size minus 0.75 × text height) above each row's bottom
        // edge, which vertically centres the digit.
        int ycord = (int) (mBoardRegion.bottom - (mCellSize - 0.75 * mTextHeight) / 2.); 
        for (int i = 0 ; i < 8 ; i++) {
            a2h8cords[2 * invert(i)] = mCoordRegion.left;
            a2h8cords[2 * invert(i) + 1] = ycord;
            ycord -= mCellSize;
        }
        canvas.drawPosText("12345678", a2h8cords, mPaint);

        ycord = (int) (mBoardRegion.bottom - (mCellSize - 0.75 * mTextHeight) / 2.); 
        for (int i = 0 ; i < 8 ; i++) {
            a2h8cords[2 * invert(i)] = mCoordRegion.right;
            a2h8cords[2 * invert(i) + 1] = ycord;
            ycord -= mCellSize;
        }
        canvas.drawPosText("12345678", a2h8cords, mPaint);
    }

    /**
     * Covers the margin with panel tiles (or fills it with the border colour), then draws the 64
     * squares over it.
     */
    private void renderBackground(Canvas canvas) {
        Rect cell = new Rect(0, 0, mCellSize, mCellSize);

        if (mOptions.isShowCoordinates()) {
            // Tiles the panel bitmap in cell-sized steps from the panel's top-left corner; the
            // tiles under the board are then overdrawn by the squares.
            for (int x = mPanelRegion.left; x < mPanelRegion.right; x += mCellSize)
                for (int y = mPanelRegion.top; y < mPanelRegion.bottom; y += mCellSize) {
                    cell.offsetTo(x, y);
                    canvas.drawBitmap(mPanelBitmap, null, cell, null);
                }
        } else {
            if (mViewOptions.borderWidth > 0) {
                Paint paint = new Paint();
                paint.setColor(mViewOptions.borderColor);
                canvas.drawRect(mPanelRegion, paint);
            }
        }

        // Even (x + y) gets the white bitmap, so the top-left screen square is white whether or
        // not the board is inverted.
        for (int x = 0 ; x < 8 ; x++)
            for (int y = 0 ; y < 8 ; y++) {
                cell.offsetTo(x * mCellSize, y * mCellSize);
                cell.offset(mBoardRegion.left, mBoardRegion.top);
                canvas.drawBitmap(((x + y) % 2 == 0 ? mWhiteBitmap : mBlackBitmap), null, cell, null);
            }
    }

    /**
     * Draw inactive board cells as half transparent
     */
    private void renderInactive(Canvas canvas) {
        Rect cell = new Rect(0, 0, mCellSize, mCellSize);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Colour 0 with alpha 153 gives black at about 60% opacity.
        paint.setColor(0);
        paint.setAlpha(153);
        for (int x = 0 ; x < 8 ; x++) {
            // x is a screen column, so invert converts it to the board index used by the activity
            // flags.
            boolean isOkX = mIsActiveX[invert(x)];
            for (int y = 0 ; y < 8 ; y++) {
                if (!isOkX || !mIsActiveY[invert(y)]) {
                    cell.offsetTo(x * mCellSize, y * mCellSize);
                    cell.offset(mBoardRegion.left, mBoardRegion.top);
                    canvas.drawRect(cell, paint);
                }
            }
        }
    }
    
    /**
     * Derives every layout value from the canvas size. Example with coordinates on a 1080×1920
     * surface: text size 60. If the digits are 30 wide and the letters 40 high, the margin is 20 +
     * 30 + 20 = 70. The cell is min(940/8, 1780/8) = 117, and the 936-pixel board sits at left 72,
     * top 492.
     */
    private void reCalcRegions() {
        Rect bounds = new Rect();

        mPaint.setTextSize(Math.max(mCanvasSize.x, mCanvasSize.y) / 32.0F);

        // The width is that of the widest single digit, so every label fits the same slot.
        mTextWidth = 0;
        for (int i = 0 ; i < 8 ; i++) {
            mPaint.getTextBounds("12345678", i, i + 1, bounds);
            mTextWidth = Math.max(mTextWidth, bounds.width());
        }

        mPaint.getTextBounds("abcdefgh", 0, 8, bounds);
        mTextHeight = bounds.height();

        // With coordinates, the margin is two thirds of a text width on each side of a band as
        // wide as the smaller text dimension; without them, the margin is the configured border
        // width.
        int panel = (int) (mTextWidth / 1.5);
        if (mOptions.isShowCoordinates())
            panel += Math.min(mTextWidth, mTextHeight) + panel;
        else panel = mViewOptions.borderWidth;

        int borderXCellSize = (mCanvasSize.x - 2 * panel) / 8;
        int borderYCellSize = (mCanvasSize.y - 2 * panel) / 8;
        // The floor of 1 keeps getRow and getCol from dividing by zero on a tiny surface.
        mCellSize = Math.max(1, Math.min(borderXCellSize, borderYCellSize));

        int boardWidth = mCellSize * 8;
        int boardHeight = mCellSize * 8;
        // The board is centred in the canvas; any leftover pixels go equally to both sides.
        mBoardRegion.left = (mCanvasSize.x - boardWidth) / 2;
        mBoardRegion.top = (mCanvasSize.y - boardHeight) / 2;
        mBoardRegion.right = mBoardRegion.left + boardWidth;
        mBoardRegion.bottom = mBoardRegion.top + boardHeight;

        if (mOptions.isShowCoordinates()) {
            mCoordRegion.set(mBoardRegion);
            // Moves each label baseline outward from the board edge into the middle of its margin
            // band.
            mCoordRegion.top -= (panel - mTextHeight * 0.75) / 2.;
            mCoordRegion.bottom += (panel + mTextHeight * 0.75) / 2.;
            mCoordRegion.left -= (panel + mTextWidth) / 2;
            mCoordRegion.right += (panel - mTextWidth) / 2;
        }

        mPanelRegion.set(mBoardRegion);
        mPanelRegion.inset(-panel, -panel);

        if (mGestureDetector != null)
            mGestureDetector.setBounds(mBoardRegion);

        if (mViewOptions.background != null)
            mViewOptions.background.setBounds(0, 0, mCanvasSize.x, mCanvasSize.y);
    }

    @Override
    public int getX(int x) {
        // Returns the pixel centre of a board column, capped at the board's right edge; no
        // inversion is applied here.
        return Math.min(mBoardRegion.left + x * mCellSize + mCellSize / 2, mBoardRegion.right);
    }
    
    @Override
    public int getY(int y) {
        // y counts from the bottom, so y 0 is the bottom row: with top 492 and cell 117, y 0 gives
        // 492 + 819 + 58 = 1369.
        return Math.min(mBoardRegion.top + (8 - y - 1) * mCellSize + mCellSize / 2, mBoardRegion.bottom);
     }
    
    /**
     * Draws the highlighted cells, then the selected cell's tint, then every resting piece; moving
     * pieces are collected into overs.
     */
    private void renderGamerPieces(Canvas canvas, ArrayList<DrawablePiece> overs) {
        Rect cell = new Rect(0, 0, mCellSize, mCellSize);
        synchronized (mGamerPiecesLock) {
            synchronized (mHighlightLock) {
                mPaint.setColor(0x4000FF00);
                for (Point p : mHighlightedCells) {
                    // Highlight points hold board indices, so both axes pass through invert before
                    // being turned into pixels.
                    cell.offsetTo(invert(p.x) * mCellSize, invert(p.y) * mCellSize);
                    cell.offset(mBoardRegion.left, mBoardRegion.top);
                    canvas.drawRect(cell, mPaint);
                }
            }
            if (mPicked != null) {
                Point pos = mPicked.getBoardPos();
                cell.offsetTo(invert(pos.x) * mCellSize, invert(pos.y) * mCellSize);
                cell.offset(mBoardRegion.left, mBoardRegion.top);
                mPaint.setColor(mPicked.getHighlightColor());
                canvas.drawRect(cell, mPaint);
            }

            for (DrawablePiece p : mGamerPieces)
                if (p.isFloating() || p.isAnimating() || p.isShifted())
                    overs.add(p); 
                else {
                    // Pieces hidden by the overlap rule leave their cell to the marker drawn
                    // later.
                    if (!shouldProhibitDrawPiece(p)) {
                        cell.offsetTo(invert(p.getBoardCol()) * mCellSize, invert(p.getBoardRow()) * mCellSize);
                        cell.offset(mBoardRegion.left, mBoardRegion.top);

                        Bitmap bitmap = mDrawableFactory.getPieceBitmap(p.getPiece(), mCellSize);
                        // When no bitmap exists for the piece code, the piece is skipped.
                        if (bitmap != null)
                            canvas.drawBitmap(bitmap, null, cell, p.getPaint());
                    }
                }

        }
    }

    /**
     * Under Prohibited_WMB a white piece, and under Prohibited_BMW a black piece, is hidden when
     * an overlappable marker sits on its cell.
     */
    private boolean shouldProhibitDrawPiece(DrawablePiece p) {
        if ((overlapRule == OverlapRule.Prohibited_WMB && Pieces.isWhite(p.getPiece())) || (overlapRule == OverlapRule.Prohibited_BMW && !Pieces.isWhite(p.getPiece()))) {
            return hasMarker(p.getBoardPos());
        }
        return false;
    }

    /**
     * The mirror of shouldProhibitDrawPiece: under WMB an overlappable marker is hidden by a
     * resting black piece, under BMW by a white one. Markers whose canOverlap is false are always
     * drawn. Overlappable markers must be PlaceMarker instances because of the casts.
     */
    private boolean shouldProhibitDrawMarker(CustomMarker marker) {
        if (!marker.canOverlap()) {
            return false;
        }

        if (overlapRule == OverlapRule.Prohibited_WMB || overlapRule == OverlapRule.Prohibited_BMW) {
            return hasPiece(((PlaceMarker) marker).getPointPlace(), overlapRule == OverlapRule.Prohibited_BMW);
        }
        return false;
    }

    private boolean hasMarker(Point pos) {
        synchronized (mMarkersLock) {
            // Loops over a copy of the marker values.
            for (CustomMarker marker : new ArrayList<>(mMarkers.values())) {
                if (marker.canOverlap() && comparePieceAndMarkerCords(pos, ((PlaceMarker) marker).getPointPlace())) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean hasPiece(Point pos, boolean isWhite) {
        synchronized (mGamerPiecesLock) {
            for (DrawablePiece piece : mGamerPieces) {
                // Pieces that are dragged, sliding or shifted do not count as occupying a cell.
                if (piece.isFloating() || piece.isAnimating() || piece.isShifted()) {
                    continue;
                }
                if (comparePieceAndMarkerCords(piece.getBoardPos(), pos)
                        && isWhite == Pieces.isWhite(piece.getPiece())) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Background markers are drawn before the pieces, in layer order.
     */
    private void renderBackgroundMarkers(Canvas canvas) {
        synchronized (mMarkersLock) {
            ArrayList<CustomMarker> ordered =
                    new ArrayList<>(mMarkers.values());
            Collections.sort(ordered, mMarkersComparator);
            for (CustomMarker marker : ordered) {
                if (marker.isBackground())
                    marker.draw(canvas);
            }
        }
    }

    /** Render all foreground markers, that are over pieces */
    private void renderForegroundMarkers(Canvas canvas) {
        synchronized (mMarkersLock) {
            ArrayList<CustomMarker> ordered =
                    new ArrayList<>(mMarkers.values());
            Collections.sort(ordered, mMarkersComparator);
            for (CustomMarker marker : ordered) {
                if (marker.isBackground() || shouldProhibitDrawMarker(marker))
                    continue;
                marker.draw(canvas);
            }
        }
    }

    /**
     * Sliding or shifted pieces are drawn at their cell plus their animation offset. A dragged
     * piece is centred on the pointer and gets a yellow crosshair across the board.
     */
    private void renderOverPieces(Canvas canvas, ArrayList<DrawablePiece> overs) {
        // Half a cell back on both axes, so the piece bitmap is centred on the pointer position.
        int shift = -mCellSize / 2;
        mPaint.setColor(0x80FFFF00);
        Rect cell = new Rect(0, 0, mCellSize, mCellSize);
        synchronized (mGamerPiecesLock) {
            for (DrawablePiece p : overs) {
                if (p.isAnimating() || p.isShifted()) {
                    cell.offsetTo(invert(p.getBoardCol()) * mCellSize, invert(p.getBoardRow()) * mCellSize);
                    cell.offset(mBoardRegion.left, mBoardRegion.top);
                    cell.offset(p.getOffset().x, p.getOffset().y);
                } else {
                    // A floating piece's offset is the pointer position in pixels, not an offset
                    // from its cell.
                    Point offset = new Point(p.getOffset());
                    offset.offset(shift, shift);
                    cell.offsetTo(offset.x, offset.y);
                }
                Bitmap bitmap = mDrawableFactory.getPieceBitmap(p.getPiece(), mCellSize);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, cell, p.getPaint());
                }
                if (p.isFloating()) {
                    // Two 8-pixel bars, one horizontal at the pointer's y and one vertical at its
                    // x, each spanning the board.
                    cell.set(mBoardRegion.left, mBoardRegion.top - 4, mBoardRegion.right, mBoardRegion.top + 4);
                    cell.offsetTo(mBoardRegion.left, p.getOffset().y);
                    canvas.drawRect(cell, mPaint);
                    cell.set(mBoardRegion.left - 4, mBoardRegion.top, mBoardRegion.left + 4, mBoardRegion.bottom);
                    cell.offsetTo(p.getOffset().x, mBoardRegion.top);
                    canvas.drawRect(cell, mPaint);
                }
            }
        }
    }
   
    public boolean isInverted() {
        return mOptions.isInverted();
    }

    /**
     * Converts a pixel position to a cell and returns the piece there, or null when no piece
     * matches.
     */
    private DrawablePiece getPieceAt(int x, int y) {
        return getPieceAtRowCol(getRow(y), getCol(x));
    }

    private boolean comparePieceAndMarkerCords(Point pieceCords, Point markerCords) {
        // Markers count y from the bottom and pieces count rows from the top, so piece row 0
        // matches marker y 7.
        return markerCords.x == pieceCords.x && markerCords.y == 7 - pieceCords.y;
    }

    /**
     * @return DrawablePiece or null
     */
    public DrawablePiece getPieceAtRowCol(int row, int col) {
        // Linear search that returns the first piece on the cell.
        synchronized (mGamerPiecesLock) {
            for (DrawablePiece p : mGamerPieces) {
                if (p.getBoardCol() == col && p.getBoardRow() == row) return p;
            }
        }
        return null;
    }
    
    public int getRow(int y) {
        // floorDiv rounds down, so a point 10 pixels above a board with 100-pixel cells gives -1
        // and is rejected; plain division would give 0, the first row.
        int ret = Math.floorDiv(y - mBoardRegion.top, mCellSize);
        if (ret < 0) return -1;
        if (ret >= 8) return -1;
        return invert(ret);
    }

    public int getCol(int x) {
        int ret = Math.floorDiv(x - mBoardRegion.left, mCellSize);
        if (ret < 0) return -1;
        if (ret >= 8) return -1;
        return invert(ret);
    }

    @Override
    public int getCellsize() {
        return mCellSize;
    }
    
    @Override
    public Context getContext() {
        return mContext;
    }

    public void processGestureEvent(MotionEvent event) {
        // Requires the board to have been built on the main thread, because mGestureDetector is
        // null otherwise.
        mGestureDetector.onTouchEvent(event);
    }

    /**
     * Replays a tap at the piece's initial position, which pointerDownAt and pointerUpAt read as
     * pixel coordinates.
     */
    public void touchPiece(DrawablePiece piece) {
        Point pos = piece.getInitialPos();
        pointerDownAt(pos.x, pos.y);
        pointerUpAt(pos.x, pos.y);
    }

    /**
     * Asks the callback what a touch at pixel (x, y) means, then changes the selection and
     * highlights according to the returned command.
     */
    public void pointerDownAt(int x, int y) {
        DrawablePiece toPiece = getPieceAt(x, y);
        DrawablePiece fromPiece = mPicked;

        // The callback receives clones, so it cannot change the board's own pieces. The target
        // cell goes through adjustPointWithActiveness, so an off-board or inactive axis arrives as
        // -1.
        PointerDownCommand command = mCallback.onPointerDown(
                new PointerDownInfo(fromPiece != null ? fromPiece.clone() : null,
                                    toPiece != null ? toPiece.clone() : null,
                                    adjustPointWithActiveness(new Point(getCol(x), getRow(y)))));
        if (command == null)
            throw new NullPointerException("ChessBoard: Null command for pointer down");

        // Keeping the old selection returns before anything changes, highlights included.
        if (command.isSaveOldSelection())
            return;

        synchronized (mGamerPiecesLock) {
            if (mPicked != null) {
                mPicked.drop();
            }

            // Looked up again under the lock; an empty cell gives null, which leaves nothing
            // selected.
            mPicked = getPieceAt(x, y);
            if (mPicked != null) {
                // Allow is translucent blue, Deny translucent red, None fully transparent and
                // AllowSpecial half-transparent yellow.
                switch (command.getHighlightType()) {
                    case Allow:
                        mPicked.setHighlightColor(0x600000FF);
                        break;
                    case Deny:
                        mPicked.setHighlightColor(0x60FF0000);
                        break;
                    case None:
                        mPicked.setHighlightColor(0);
                        break;
                    case AllowSpecial:
                        mPicked.setHighlightColor(0x80FFFF00);
                        break;
                }

                // When dragging is not allowed, the piece is locked in place and only the touch
                // point is stored.
                if (!command.isDragAllowed()) {
                    mPicked.setInitialPos(x, y);
                    mPicked.lock();
                } else mPicked.pickAt(x, y);

                mPicked.setMarked(command.isMarkOldSelection());
            }
        }

        // A command without a list clears all highlights.
        if (command.getHighlightCells() != null) {
            updateHighlightedCellsList(command.getHighlightCells());
        } else clearHighlightedCellsList();
    }

    public void pointerUpAt(int x, int y) {
        DrawablePiece fromPiece = mPicked;

        // The callback gets a clone of the selected piece and the activity-adjusted cell under the
        // pointer.
        PointerUpCommand command = mCallback.onPointerUp(new PointerUpInfo(fromPiece != null ? fromPiece.clone() : null,
                adjustPointWithActiveness(new Point(getCol(x), getRow(y)))));
        if (command == null)
            throw new NullPointerException("ChessBoard: Null command for pointer up");

        synchronized (mGamerPiecesLock) {
            if (mPicked != null) {
                // The new position is written into the selected piece's own board position.
                Point newPos = command.getNewPosition();
                if (newPos != null)
                    mPicked.getBoardPos().set(newPos.x, newPos.y);
                if (command.isDropPickedPiece()) mPicked.drop();
                if (command.isClearPiece()) mPicked = null;
                // Highlights are cleared only when a piece is selected.
                if (command.isClearCellsHighlight()) clearHighlightedCellsList();
            }
        }
    }

    /**
     * Keeps only the points whose column and row are both active; every point needs x and y in
     * 0..7 to index the flags.
     */
    protected void updateHighlightedCellsList(List<Point> list) {
        synchronized (mHighlightLock) {
            if (list != null) {
                mHighlightedCells.clear();
                for (Point p : list) {
                    if (mIsActiveX[p.x] && mIsActiveY[p.y])
                        mHighlightedCells.add(p);
                }
            } else clearHighlightedCellsList();
        }
    }

    private void clearHighlightedCellsList() {
        synchronized (mHighlightLock) {
            this.mHighlightedCells.clear();
        }
    }
    
    /**
     * Moves the selected piece with the pointer; once a gesture is in progress, the drag is
     * abandoned and the selection and highlights are cleared.
     */
    public void pointerMoveTo(int x, int y) {
        if (mPicked != null) {
            mPicked.movePiece(x, y, mCellSize);
            if (mGestureDetector != null && mGestureDetector.isInProgress()) {
                mPicked.drop();
                mPicked = null;
                clearHighlightedCellsList();
            }
        }
    }

    public void setSurfaceSize(int width, int height) {
        mCanvasSize.set(width, height);
        reCalcRegions();
    }

    /**
     * Each letter a–h deactivates a column, and each digit deactivates a rank: '8' (code 56) maps
     * to row 0 and '1' to row 7. Other characters are ignored, and an empty string leaves
     * everything active. For example, "a8" deactivates column 0 and row 0.
     */
    public void setInactiveElements(String inactive) {
        for (int i = 0 ; i < 8 ; i++)
             mIsActiveX[i] = mIsActiveY[i] = true;

        for (int i = 0 ; i < inactive.length() ; i++) {
            if (inactive.charAt(i) >= 'a' && inactive.charAt(i) <= 'h') {
                mIsActiveX[inactive.charAt(i) - 'a'] = false;
            } else if (inactive.charAt(i) >= '1' && inactive.charAt(i) <= '8') {
                mIsActiveY[56 - inactive.charAt(i)] = false;
            }
        }
    }

    /**
     * Changes the point in place: an axis that is already negative stays as it is, and an axis on
     * an inactive column or row becomes -1.
     */
    public Point adjustPointWithActiveness(Point point) {
        if (point.x >= 0) {
            if (!mIsActiveX[point.x]) point.x = -1;
        }
        if (point.y >= 0) if (!mIsActiveY[point.y]) point.y = -1;
        return point;
    }

    /**
     * Only the coordinate and inversion flags are copied. Toggling coordinates changes the margin
     * and so needs a layout pass, while inversion is applied at draw and hit-test time.
     */
    public void updateOptions(BoardOptions newOptions) {
        if (mOptions.isShowCoordinates() != newOptions.isShowCoordinates()) {
            mOptions.setShowCoordinates(newOptions.isShowCoordinates());
            reCalcRegions();
        }

        if (mOptions.isInverted() != newOptions.isInverted()) {
            mOptions.setInverted(newOptions.isInverted());
        }
    }

    public DrawablePiece getPickedPiece() {
        // Returns a clone so callers cannot change the live selection.
        return mPicked != null ? mPicked.clone() : null;
    }

    /**
     * Finds the board piece with the same code and board position, copies the given state into it
     * and selects it; when several match the last one wins, and when none match the selection is
     * unchanged.
     */
    public void setPickedPiece(DrawablePiece pickedPiece) {
        synchronized (mGamerPiecesLock) {
            for (DrawablePiece piece : mGamerPieces) {
                if (piece.getPiece() == pickedPiece.getPiece() && piece.getBoardPos().equals(pickedPiece.getBoardPos())) {
                    piece.assign(pickedPiece);
                    mPicked = piece;
                }
            }
        }
    }

    public void setOverlapRule(OverlapRule overlapRule) {
        this.overlapRule = overlapRule;
    }

    /**
     * Replaces the marker stored under id; when both the old and new markers are MoveMarkers, the
     * new one keeps the old from and to points.
     */
    public void updateMarkerType(String id, CustomMarker marker) {
        synchronized (mMarkersLock) {
            CustomMarker oldMarker = mMarkers.get(id);
            marker.setCallback(this);

            if (oldMarker != null && marker instanceof MoveMarker && oldMarker instanceof MoveMarker) {
                ((MoveMarker) marker).setPointFrom(((MoveMarker) oldMarker).getPointFrom());
                ((MoveMarker) marker).setPointTo(((MoveMarker) oldMarker).getPointTo());
            }

            // Putting an existing key into a LinkedHashMap keeps that key's original position in
            // iteration order.
            mMarkers.put(id, marker);
        }
    }

    /**
     * Ids that are missing or not MoveMarkers are ignored.
     */
    public void updateMarkerCords(String id, byte from, byte to) {
        synchronized (mMarkersLock) {
            CustomMarker marker = mMarkers.get(id);
            if (marker != null && marker instanceof MoveMarker) {
                ((MoveMarker) marker).setPointFrom(from);
                ((MoveMarker) marker).setPointTo(to);
            }
        }
    }

    public void deleteMarker(String id) {
        synchronized (mMarkersLock) {
            mMarkers.remove(id);
        }
    }

    /**
     * An id already in use is replaced.
     */
    public void addMarker(String id, CustomMarker marker) {
        synchronized (mMarkersLock) {
            marker.setCallback(this);
            mMarkers.put(id, marker);
        }
    }

    /**
     * Slides the piece on cell from to cell to in steps of refreshInterval milliseconds; returns
     * false when no piece stands on from.
     */
    public boolean animateMove(final byte from, final byte to, final int refreshInterval, final int duration) {
        final DrawablePiece piece = getPieceAtRowCol(7 - Utils.rowByCell(from), Utils.columnByCell(from));
        if (piece != null) {
            // For example, 300 ms at 16 ms gives 18 frames, with at least 1 frame; refreshInterval
            // must be above 0.
            int frames = duration / refreshInterval;
            int deltaX = (Utils.columnByCell(to) - piece.getBoardCol()) * mCellSize;
            int deltaY = (7 - Utils.rowByCell(to) - piece.getBoardRow()) * mCellSize;
            // Inversion reverses both screen axes, so the pixel deltas change sign.
            if (isInverted()) {
                deltaX = -deltaX;
                deltaY = -deltaY;
            }
            piece.setupAnimation(deltaX, deltaY, frames > 0 ? frames : 1);
            // Shifting makes renderGamerPieces defer the piece to renderOverPieces until it stops.
            piece.shift();
            synchronized (mAnimationsLock) {
                mAnimationsRunning++;
            }

            // The task runs on the Timer thread, so the callbacks are invoked from that thread.
            mAnimationsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override 
                public void run() {
                    // When animationStep reports the last frame, the counter drops, the host is
                    // told and the task cancels itself; otherwise the host is only asked to
                    // redraw.
                    if (piece.animationStep()) {
                        synchronized (mAnimationsLock) {
                            mAnimationsRunning--;
                        }
                        mCallback.onAnimationFinished(from, to);
                        cancel();
                    } else mCallback.onNeedRedraw();
                }
            }, refreshInterval, refreshInterval);
            return true;
        } else return false;
    }

    /**
     * Only the column and row activity flags are saved; pieces, markers and selection are not.
     */
    public void saveChessBoardState(Bundle outState) {
        outState.putBooleanArray(SAVED_STATE_IS_ACTIVEX, mIsActiveX);
        outState.putBooleanArray(SAVED_STATE_IS_ACTIVEY, mIsActiveY);
    }

    public void loadChessBoardState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_STATE_IS_ACTIVEX)
                    && savedInstanceState.containsKey(SAVED_STATE_IS_ACTIVEY)) {
                // Both keys must be present; the saved arrays then replace the current ones.
                mIsActiveX = savedInstanceState.getBooleanArray(SAVED_STATE_IS_ACTIVEX);
                mIsActiveY = savedInstanceState.getBooleanArray(SAVED_STATE_IS_ACTIVEY);
            }
        }
    }

    @Override
    public void onGesture(BoardGesture gesture) {
        mCallback.onGesture(gesture);
    }
}
