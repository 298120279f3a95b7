/*
 * Runs the drawing loop of PanelDrawThread for one ChessBoard and passes every board operation on
 * to it. The constructor builds the board with the given options, view options and callback.
 * PanelDrawThread's preDraw and draw hooks hand each canvas to that board. Touch input, position,
 * marker, highlight and animation updates, and state save/load all go straight to the board, so
 * ChessPanel changes the board only through this object.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.beldano.android.chessboard.markers.CustomMarker;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboard.structures.BoardViewOptions;
import com.beldano.gamer.OverlapRule;

import java.util.List;

public class ChessDrawThread extends PanelDrawThread {
    /**
     * The single board drawn by this thread, created in the constructor and never replaced.
     */
    private final ChessBoard mBoard;

    public ChessDrawThread(SurfaceHolder surfaceHolder, DrawThreadCallback callback, Context context,
                           BoardOptions options, BoardViewOptions viewOptions, BoardCallback boardCallback) {
        super(surfaceHolder, callback);

        // The board gets the application context, so it keeps no reference to the activity context
        // that created the panel.
        mBoard = new ChessBoard(context.getApplicationContext(), options, viewOptions, boardCallback);
    }

    @Override
    protected void preDraw(Canvas canvas) {
        // The board renders its background here, before the regular draw calls.
        mBoard.preRenderBackground(canvas);
    }

    @Override
    protected void draw(Canvas canvas) {
        mBoard.render(canvas);
    }

    public boolean doTouchEvent(MotionEvent event) {
        // Gesture processing sees every event. Only the raw DOWN, MOVE and UP actions below become
        // pointer calls, so CANCEL and multi-touch pointer actions reach only processGestureEvent.
        mBoard.processGestureEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch coordinates are floats and are truncated to whole pixels.
                mBoard.pointerDownAt((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                mBoard.pointerMoveTo((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mBoard.pointerUpAt((int)event.getX(), (int)event.getY());
                break;
        }

        // Always reports the event as consumed, so the view keeps delivering the rest of the
        // gesture.
        return true;
    }

    public void touchPiece(DrawablePiece piece) {
        mBoard.touchPiece(piece);
    }

    public void setSurfaceSize(int width, int height) {
        mBoard.setSurfaceSize(width, height);
    }

    public void setInactiveElements(String sequence) {
        mBoard.setInactiveElements(sequence);
    }

    public void updatePosition(byte[] pieces, byte[] places) {
        mBoard.loadPosition(pieces, places);
    }

    public void updateOptions(BoardOptions options) {
        mBoard.updateOptions(options);
    }

    public DrawablePiece getPickedPiece() {
        return mBoard.getPickedPiece();
    }

    public void setPickedPiece(DrawablePiece piece) {
        mBoard.setPickedPiece(piece);
    }

    public void setOverlapRule(OverlapRule rule) {
        mBoard.setOverlapRule(rule);
    }

    public void updateHighlightCells(List<Point> cells) {
        mBoard.updateHighlightedCellsList(cells);
    }

    public void updateMarkerType(String markerKey, CustomMarker newMarkerType) {
        mBoard.updateMarkerType(markerKey, newMarkerType);
    }

    public void updateMarkerCords(String markerKey, byte from, byte to) {
        mBoard.updateMarkerCords(markerKey, from, to);
    }

    public void deleteMarker(String markerKey) {
        mBoard.deleteMarker(markerKey);
    }

    public void addMarker(String markerKey, CustomMarker markerType) {
        mBoard.addMarker(markerKey, markerType);
    }

    public boolean animateMove(byte from, byte to, int refreshInterval, int duration) {
        // The board's result is returned unchanged; ChessPanel.animateMove passes it on to its
        // caller.
        return mBoard.animateMove(from, to, refreshInterval, duration);
    }

    public void saveChessDrawThreadState(Bundle savedState) {
        // Writes into the caller's bundle; ChessPanel calls this both for explicit saves and just
        // before stopping the thread.
        mBoard.saveChessBoardState(savedState);
    }

    public void loadChessDrawThreadState(Bundle savedState) {
        mBoard.loadChessBoardState(savedState);
    }
}
