/*
 * Callbacks a chess board fragment uses to report readiness, a finished game and presses on its
 * control buttons.
 */
package com.zalvezo.gametrack.ui.fragment

interface IChessFragment {
    interface Callback {
        fun onFragmentReady()
        fun onGameFinished(stopCase: String)
        fun fixPosition()
        fun takeMoveBack()
        fun hideFragment()
    }
}
