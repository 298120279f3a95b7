/*
 * Declares two native functions, implemented through JNI, that take a PositionData and a turn
 * flag.
 */
package com.zalvezo.gametrack.utils

object PositionDataAdapter {
    external fun generateFen(position: PositionData?, turn: Boolean): String
    external fun generateRotateFen(position: PositionData?, turn: Boolean, rotation: Int): String
}
