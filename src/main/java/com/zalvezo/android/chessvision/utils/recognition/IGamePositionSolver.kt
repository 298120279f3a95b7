/*
 * Contract of the position solver. It keeps the current position and rotation, takes recognized or
 * rotated positions, and returns one result from a single inheritance chain: SolverResult, then
 * CantFindMove, then NullMove, then AppliedMove, then ImpossibleMove. Each result type therefore
 * carries all the fields of its ancestors, so ImpossibleMove has a move, the FEN after that move,
 * the input FEN and the repaired FEN.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.gametrack.utils.PositionData
import com.beldano.gamer.Move

interface IGamePositionSolver {

    val currentPosition: PositionData

    val rotation: Int

    /**
     * method gets position
     * solves it and gives result of solution
     */
    @Throws(Exception::class)
    fun putPosition(positionData: PositionData): SolverResult

    /**
     * solverService should update position in rotation
     */
    @Throws(Exception::class)
    fun putRotatedPosition(data: PositionData): SolverResult

    /**
     * reset service with fen position
     */
    fun reInit(fen: String)

    /**
     * drop the last applied move
     */
    fun dropLastMove()

    /**
     * A bare SolverResult is treated by GameTracker as an unknown result and reported to
     * Crashlytics.
     */
    open class SolverResult

    open class CantFindMove(
        val inputFen: String,
        val repairedFen: String
    ): SolverResult()

    open class NullMove(
        val fenAfterMoveApplied: String,
        inputFen: String,
        repairedFen: String
    ): CantFindMove(inputFen, repairedFen)

    open class AppliedMove(
        val move: Move,
        fenAfterMoveApplied: String,
        inputFen: String,
        repairedFen: String
    ): NullMove(fenAfterMoveApplied, inputFen, repairedFen)
    class ImpossibleMove(
        move: Move,
        fenAfterMoveApplied: String,
        inputFen: String,
        repairedFen: String
    ): AppliedMove(move, fenAfterMoveApplied, inputFen, repairedFen)
}
