/*
 * Holds an 8×8 board as a flat char array with two chars per cell: a colour marker, then a
 * lowercase piece letter. The board is filled from a FEN placement field or by put. copy gives an
 * independent array, while equals and hashCode look only at the cells, so orientation never
 * affects equality.
 */
package com.zalvezo.gametrack.utils

class PositionData {

    private val positions = CharArray(FIXED_DIFF * 8) { NONE }
    var orientation = true

    constructor()

    private constructor(data: PositionData) {
        data.positions.copyInto(positions)
        orientation = data.orientation
    }

    constructor(fen: String) {
        var index = 0
        // Only the placement field is read and slashes are dropped, so index runs 0..63 across
        // rows. For example, after "3N" on the second row, index is 11, so N lands at row 1,
        // column 3, with its colour at offset 16+6=22 and 'n' at 23.
        fen.substringBefore(' ').replace("/", "")
            .forEach { symbol ->
                if (Character.isDigit(symbol)) {
                    index += Character.getNumericValue(symbol)
                } else {
                    val color = if (symbol.isUpperCase()) WHITE else BLACK
                    positions[fromPosition(index / 8, index % 8)] = color
                    positions[fromPosition(index / 8, index % 8, 1)] = symbol.lowercaseChar()
                    index++
                }
            }
    }

    /**
     * value needs at least two chars, colour first and piece second; any extra chars are ignored.
     */
    fun put(row: Int, column: Int, value: String) {
        positions[fromPosition(row, column)] = value[0]
        positions[fromPosition(row, column, 1)] = value[1]
    }

    fun copy() = PositionData(this)

    override fun equals(other: Any?): Boolean {
        return if (other is PositionData) positions.contentEquals(other.positions)
        else super.equals(other)
    }

    override fun toString(): String {
        val str = StringBuilder()

        for (row in 0..7)
            for (column in 0..7)
                str.append(
                    when (positions[fromPosition(row, column)]) {
                        WHITE -> "${positions[fromPosition(row, column, 1)].uppercaseChar()}"
                        BLACK -> "${positions[fromPosition(row, column, 1)]}"
                        else -> "."
                    }
                ).append(" ").apply {
                    if (column == 7) append("\n")
                }
        // trimEnd drops the space and newline left after the last cell.
        return str.trimEnd().toString()
    }

    override fun hashCode(): Int {
        return positions.contentHashCode()
    }

    companion object {
        private const val WHITE = 'w'
        private const val BLACK = 'b'
        private const val NONE = 'e'

        // Each cell takes two chars (color, piece); a row takes FIXED_DIFF chars
        private const val FIXED_DIFF = 16
        private fun fromPosition(row: Int, column: Int, diff: Int = 0) = row * FIXED_DIFF + column * 2 + diff
    }
}
