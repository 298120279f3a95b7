package com.beldano.android.chessboard;

/**
 * Render request of a PanelDrawThread: None waits, Single draws one frame and falls back to None.
 */
public enum PanelRenderType {
    None,
    Single
}
