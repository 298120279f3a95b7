package com.beldano.android.chessboard.markers;

import android.graphics.Point;

/**
 * Builds the markers the board screens use. Marker types (the move-marker preference stores 0..2):
 * 0 both cells filled, 1 arrow, 2 frames around both cells; 103 the refused move and 104 the piece
 * that blocks it.
 */
public class MarkersFactory {
    public static CustomMarker get(int type) {
        switch (type) {
            case 1:
                return new MoveMarker(MoveMarker.Style.ARROW, MarkerColor.BLUE, 140);
            case 2:
                return new MoveMarker(MoveMarker.Style.FRAME, MarkerColor.YELLOW, 220);
            case 103:
                return new MoveMarker(MoveMarker.Style.ARROW, MarkerColor.RED, 160);
            case 104:
                return new MoveMarker(MoveMarker.Style.FRAME, MarkerColor.RED, 220);
            default:
                return new MoveMarker(MoveMarker.Style.FILL, MarkerColor.YELLOW, 110);
        }
    }

    public static MoveMarker getArrowAlpha(MarkerColor color, int alpha) {
        return new MoveMarker(MoveMarker.Style.ARROW, color, alpha);
    }

    /**
     * A board-marker annotation token: an optional colour letter G, R, B or Y (green by default)
     * and either two cells for an arrow ("Re2e4") or one cell for a dot ("d5"). Anything else gives
     * null.
     */
    public static CustomMarker getFromToken(String token) {
        MarkerColor color = MarkerColor.GREEN;
        String cells = token;
        if (!token.isEmpty() && "GRBY".indexOf(token.charAt(0)) >= 0) {
            color = MarkerColor.values()["GRBY".indexOf(token.charAt(0))];
            cells = token.substring(1);
        }
        if (cells.length() == 4 && isCell(cells, 0) && isCell(cells, 2)) {
            MoveMarker marker = getArrowAlpha(color, 160);
            marker.setPointFrom(cell(cells, 0));
            marker.setPointTo(cell(cells, 2));
            return marker;
        }
        if (cells.length() == 2 && isCell(cells, 0))
            return new PlaceMarker(cell(cells, 0), color, 160);
        return null;
    }

    private static boolean isCell(String s, int i) {
        return s.charAt(i) >= 'a' && s.charAt(i) <= 'h' && s.charAt(i + 1) >= '1' && s.charAt(i + 1) <= '8';
    }

    private static Point cell(String s, int i) {
        return new Point(s.charAt(i) - 'a', s.charAt(i + 1) - '1');
    }
}
