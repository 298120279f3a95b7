/*
 * Matches a recognized board against a chess game held in memory and decides which single move, if
 * any, turns the game's current position into the recognized one. The recognized position becomes
 * a FEN using a rotation, both boards are parsed into byte grids, and repairData corrects the new
 * grid while filling the placed, missed and changed lists and the change counter. searchMove reads
 * those lists through a fixed chain of strategies, and processFen maps the outcome to a null move,
 * an applied or impossible move, or a failure. The lists and counter are shared state that
 * resetChanges clears before each comparison.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.gametrack.utils.PositionDataAdapter
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.beldano.gamer.MoveWithPiece
import com.beldano.gamer.Pieces
import com.beldano.gamer.PlayerColor
import com.beldano.gamer.utils.Utils
import java.util.Vector
import okhttp3.internal.and

class GameTrackPositionSolver(
    private val fen: String,
    override val rotation: Int
) : IGamePositionSolver {

    /**
     * The reference position; only a move accepted by canMakeMove is added to it, so the next
     * comparison starts from the last accepted position.
     */
    private val game: Game
    /**
     * Filled only when searchIfNotMissed needs it and cleared with the other lists.
     */
    private val possibleMoves = Vector<MoveWithPiece>()
    /**
     * Squares that were empty and now hold a piece, stored with the piece as recolored by
     * repairData.
     */
    private val placed = Vector<PieceAndPlace>()
    /**
     * Squares where a piece of the side to move disappeared.
     */
    private val missed = Vector<PieceAndPlace>()
    /**
     * Squares where a piece not of the side to move was replaced by one of the side to move.
     */
    private val changed = Vector<ChangedPiece>()

    /**
     * Count of entries added to placed, missed and changed in the current comparison; 0 means the
     * boards agree after repair.
     */
    private var currentChanges: Int = 0

    init {
        game = Game()
        game.loadFen(fen)
    }

    override val currentPosition: PositionData
        get() = PositionData(game.fen)

    /**
     * Clears the lists first so nothing from the previous comparison carries over.
     */
    override fun reInit(fen: String) {
        resetChanges()
        game.loadFen(fen)
    }

    override fun dropLastMove() {
        game.deleteMoveCurrentLine()
    }

    override fun putPosition(position: PositionData): IGamePositionSolver.SolverResult {
        return putPositionWithRotation(position, rotation)
    }

    /**
     * For input already in the game's orientation, so rotation 0 is passed instead of the stored
     * one.
     */
    override fun putRotatedPosition(position: PositionData): IGamePositionSolver.SolverResult {
        return putPositionWithRotation(position, 0)
    }

    /**
     * The side to move is passed so the generated FEN carries the game's turn.
     */
    private fun putPositionWithRotation(position: PositionData, rotation: Int): IGamePositionSolver.SolverResult {
        return processFen(PositionDataAdapter.generateRotateFen(position, isWhiteToMove, rotation))
    }

    private fun processFen(fen: String): IGamePositionSolver.SolverResult {
        resetChanges()

        // Read before any move is applied, so repair and search both work from the side to move.
        val color = game.player

        val old = PositionDataByte(game.fen)
        val new = PositionDataByte(fen)

        // Must run before searchMove: it fills the lists every strategy reads and edits new in
        // place.
        repairData(old, new, color)

        // Built after repair, so it shows the corrected board while fen keeps the raw recognition.
        val repairedFen = new.toFenString(color == PlayerColor.white)

        val moveString = searchMove(old, new, color)

        // null comes only from searchIfNotMissed finding nothing; any other string is a move or
        // the a1a1 marker.
        return if (moveString != null) {
            processMove(moveString, fen, repairedFen)
        } else {
            processNullMove(fen, repairedFen)
        }
    }

    private fun processMove(moveString: String, fen: String, repairedFen: String): IGamePositionSolver.SolverResult {
        // a1a1 is what moveFromDifference returns when no square changed, so the game is left as
        // it is.
        return if (moveString == "a1a1") {
            IGamePositionSolver.NullMove(game.fen, fen, repairedFen)
        } else {
            val move = Move(moveString)
            // A rejected move leaves the game unchanged but is still reported with the game's FEN.
            if (game.canMakeMove(move.From, move.To).Possible) {
                game.lnAdd(Move(moveString))
                IGamePositionSolver.AppliedMove(move, game.fen, fen, repairedFen)
            } else {
                IGamePositionSolver.ImpossibleMove(move, game.fen, fen, repairedFen)
            }
        }
    }

    private fun processNullMove(fen: String, repairedFen: String): IGamePositionSolver.CantFindMove {
        return IGamePositionSolver.CantFindMove(fen, repairedFen)
    }

    /**
     * Strategies run in a fixed order and each returns an empty string when it does not apply.
     * Example: castling changes four squares (two missed, two placed), so moveFromDifference gives
     * an empty string and searchCastling decides.
     */
    private fun searchMove(old: PositionDataByte, new: PositionDataByte, color: PlayerColor): String? {
        var retVal: String? = moveFromDifference()

        if (retVal == "a1a1" || retVal != "") {
            return retVal
        }

        retVal = searchCastling(new, color)

        if (retVal != "") {
            return retVal
        }

        retVal = searchIfWrongEnemyColor()

        if (retVal != "") {
            return retVal
        }

        retVal = searchIfNotMissed(old)

        return retVal
    }

    /**
     * Looks only at rows and the moving piece code: row 1 to row 0 with code 17, or row 6 to row 7
     * with code 1; the target square's contents are not checked.
     */
    private fun isPromotion(from: Byte, to: Byte, p: Byte): Boolean {
        val toR = Utils.rowByCell(to) == 0
        val fromB = Utils.rowByCell(from) == 1
        val fromW = Utils.rowByCell(from) == 6
        val toB = Utils.rowByCell(to) == 7

        return (fromB && toR && p.toInt() == 17) || (fromW && toB && p.toInt() == 1)
    }

    private fun moveFromDifference(): String {
        var moveFrom: Byte = 0
        var moveTo: Byte = 0
        var moveFromPiece: Byte = 0
        var moveToPiece: Byte = 0

        // Exactly two changes with one vanished piece: the other change is either a newly filled
        // square or a replaced piece of the other side.
        if (currentChanges == 2 && missed.size == 1) {
            if (placed.size == 1) {
                moveFrom = missed[0].place
                moveTo = placed[0].place
                moveFromPiece = missed[0].piece
                moveToPiece = placed[0].piece
            } else {
                moveFrom = missed[0].place
                moveTo = changed[0].place
                moveFromPiece = missed[0].piece
                moveToPiece = changed[0].pieceNew
            }

            val isPromotion = isPromotion(moveFrom, moveTo, moveFromPiece)

            // The recognized target piece is kept only if its colorless code is 2; any other code
            // becomes 5, then it is recolored to the side to move.
            if (isPromotion) {
                if (Utils.colorless(moveToPiece).toInt() != 2) {
                    moveToPiece = 5
                }

                moveToPiece =
                    Pieces.getColorPiece(Utils.colorless(moveToPiece).toInt(), game.player == PlayerColor.white)
            }

            // A promotion carries the new piece and sets PromotionPiece from it; otherwise the
            // move carries the piece that left the origin.
            val m = MoveWithPiece(moveFrom, moveTo, if (isPromotion) moveToPiece else moveFromPiece)
            m.setPromotion(isPromotion)
            m.PromotionPiece = if (isPromotion) m.pieceFrom else 0

            return m.toFlashString()
        }

        // No change at all gives the a1a1 marker; any other count means this strategy does not
        // apply.
        return if (currentChanges == 0) "a1a1" else ""

    }

    /**
     * Tries the mask-10 entry (target column 2, file c) before the mask-5 entry (column 6, file
     * g), each only when game.castlingPossibility has that bit.
     */
    private fun searchCastling(new: PositionDataByte, color: PlayerColor): String {
        class CastlingParams(val mask: Int, val column: Int, val pos: String)

        var retVal = ""

        val castling = game.castlingPossibility
        val castlingList = List(2) { i -> CastlingParams(if (i == 0) 10 else 5, if (i == 0) 2 else 6, if (i == 0) "c" else "g") }
        // Grid row 7 is the last FEN rank, so white is checked on row 7 and black on row 0.
        val r = if (color == PlayerColor.white) 7 else 0

        for (p in castlingList) {
            if ((castling and p.mask) > 0) {
                val isLong = p.mask == 10

                // King and rook start squares are empty, their castled squares are occupied
                val castled = new.get(r, 4) == 0.toByte() && new.get(
                    r,
                    if (isLong) 0 else 7
                ) == 0.toByte()
                        && ((Pieces.color(new.get(r, p.column)) == color && Pieces.color(new.get(r, if (isLong) 3 else 5)) == color) || Utils.colorless(
                    new.get(r, p.column)
                ).toInt() == 6)

                if (castled) {
                    // Example: white, r = 7, column-6 entry gives e1g1.
                    retVal = 'e'.toString() + (8 - r).toString() + p.pos + (8 - r).toString()
                    break
                }
            }
        }

        return retVal
    }

    /**
     * Handles a move whose origin still looks occupied: with no missing piece and one change, it
     * picks the first generated move that lands on the changed square with a piece of the same
     * colorless code. Returns null when none fits, which processFen reports as CantFindMove.
     */
    private fun searchIfNotMissed(old: PositionDataByte): String? {
        var retVal: String? = null
        var movedPiece: PieceAndPlace

        if (missed.isEmpty() && currentChanges == 1) {
            movedPiece = if (changed.size == 1) {
                PieceAndPlace(changed[0].place, changed[0].pieceNew)
            } else {
                placed[0]
            }

            initPossibleMoves(old)

            for (m in possibleMoves) {
                if (Utils.colorless(m.pieceFrom) == Utils.colorless(
                        movedPiece.piece
                    ) && m.To == movedPiece.place
                ) {
                    retVal = m.toFlashString()
                    break
                }
            }
        }

        return retVal
    }

    /**
     * 7 minus the cell row converts back to the grid's FEN-order row to read the moving piece from
     * the old board. Entries are appended, so resetChanges must clear them between calls.
     */
    private fun initPossibleMoves(old: PositionDataByte) {
        val moves = game.generateAllMoves()
        val movesList = moves.split(" ")

        for (ms in movesList) {
            val m = Move(ms)
            val p = old.get(7 - Utils.rowByCell(m.From), Utils.columnByCell(m.From))
            possibleMoves.add(MoveWithPiece(m.From, m.To, p))
        }
    }

    /**
     * Accepts a one-missed, one-placed pair only when both hold the same piece code.
     */
    private fun searchIfWrongEnemyColor(): String {
        var retVal = ""

        if (missed.size == 1 && placed.size == 1) {
            val moveFrom = missed[0].place
            val moveTo = placed[0].place
            val moveFromPiece = missed[0].piece
            val moveToPiece = placed[0].piece

            if (moveFromPiece == moveToPiece) {
                retVal = MoveWithPiece(moveFrom, moveTo, moveFromPiece).toFlashString()
            }
        }

        return retVal
    }

    /**
     * Rewrites the new grid on the assumption that only the side to move changed pieces. A piece
     * on a formerly empty square is recolored to the mover and recorded as placed; a vanished
     * piece not of the mover is put back, so only the mover's losses count as missed. With both
     * squares occupied, the square is recorded as changed only when the old piece is not the
     * mover's and the new one is; any other difference is undone.
     */
    private fun repairData(old: PositionDataByte, new: PositionDataByte, color: PlayerColor) {
        for (r in 0..7) {
            for (c in 0..7) {
                val wasFig = old.get(r, c)
                val newFig = new.get(r, c)

                if (wasFig != newFig) {
                    if (wasFig.toInt() == 0) {
                        if (Pieces.color(newFig) != color) {
                            val p = Pieces.getColorPiece(
                                Utils.colorless(newFig).toInt(),
                                color == PlayerColor.white
                            )
                            new.set(r, c, p.toByte())
                        }

                        // 7 - r is used because grid row 0 is the first FEN rank while cell rows
                        // run the other way.
                        placed.add(PieceAndPlace(Utils.colRowToByte(c, 7 - r), new.get(r, c)))
                        currentChanges++
                        continue
                    }
                    if (newFig.toInt() == 0) {
                        if (Pieces.color(wasFig) != color) {
                            new.set(r, c, wasFig)
                            continue
                        }
                        missed.add(PieceAndPlace(Utils.colRowToByte(c, 7 - r), wasFig))
                        currentChanges++
                        continue
                    }
                    if (Pieces.color(wasFig) != color && (Pieces.color(wasFig) == color || Pieces.color(
                            newFig
                        ) == color)
                    ) {
                        changed.add(ChangedPiece(Utils.colRowToByte(c, 7 - r), wasFig, newFig))
                        currentChanges++
                        continue
                    }

                    new.set(r, c, wasFig)
                }
            }
        }
    }

    /**
     * Called first by processFen and reInit.
     */
    private fun resetChanges() {
        currentChanges = 0
        missed.clear()
        placed.clear()
        changed.clear()
        possibleMoves.clear()
    }

    private val isWhiteToMove
        get() = game.player == PlayerColor.white


    /**
     * An 8x8 grid of piece codes indexed [row][column] in FEN order; 0 is an empty square.
     */
    class PositionDataByte {
        private val position: Array<Array<Byte>> = Array(8) { Array(8) { 0.toByte() }}

        constructor() {
            for (r in 0..7) {
                for (c in 0..7) {
                    position[r][c] = 0
                }
            }
        }

        /**
         * Reads only the placement field: stops at the first space, moves to the next row on '/',
         * skips columns for a digit and decodes any other character. Expects at most eight rows of
         * eight squares; more would index past the array.
         */
        constructor(fen: String) : this() {
            var r = 0
            var c = 0
            for (ch in fen) {
                when (ch.code) {
                    0x20 -> //' '
                        return
                    0x2F -> { // /
                        ++r
                        c = 0
                    }
                    else -> {
                        if (ch.code >= 0x30 && ch.code < 0x3A) { // 0-9
                            c += ch.code - 0x30
                            continue
                        }
                        position[r][c++] = Pieces.decodeFromFen(ch).toByte()
                    }
                }
            }
        }

        /**
         * Produces the PositionData that PositionDataAdapter turns back into FEN.
         */
        fun convertToChar(): PositionData {
            val ret = PositionData()
            for (r in 0..7) {
                for (c in 0..7) {
                    ret.put(r, c, Pieces.encodeToString(position[r][c]))
                }
            }
            return ret
        }

        fun toFenString(isWhiteDown: Boolean): String {
            return PositionDataAdapter.generateFen(convertToChar(), isWhiteDown)
        }

        operator fun get(r: Int, c: Int): Byte {
            return position[r][c]
        }

        operator fun set(r: Int, c: Int, p: Byte) {
            position[r][c] = p
        }
    }

    /**
     * A cell from Utils.colRowToByte with the piece code found there.
     */
    private data class PieceAndPlace constructor(
        val place: Byte = 0.toByte(),
        val piece: Byte = 0.toByte()
    )

    /**
     * Only place and pieceNew are read by the solver.
     */
    private data class ChangedPiece constructor(
        val place: Byte = 0.toByte(),
        private val pieceOld: Byte = 0.toByte(),
        val pieceNew: Byte = 0.toByte()
    )

}
