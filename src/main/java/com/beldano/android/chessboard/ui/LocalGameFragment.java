package com.beldano.android.chessboard.ui;

import android.os.Bundle;

/**
 * Game between two players over the board.
 */
public class LocalGameFragment extends GameFragment {

    /**
     * Takes the players from LocalGameParamsFragment's params; a name left empty stays unset.
     */
    public void setLocalGameInfo(Bundle info) {
        initPlayers(info.getString("key_black_name"), null, info.getString("key_white_name"), null);
    }
}
