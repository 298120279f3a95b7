/*
 * Turns camera frames into chess moves. Each frame goes to the recognizer for a board position,
 * that position goes to the solver, and the solver's result is routed to the callback and the
 * logger and back into the recognizer and solver, so all three stay on the same board. When the
 * first pass over a frame leaves the position unresolved or throws, the frame is recognized once
 * more with the second-pass flag set. errorStack holds positions that are skipped without solving:
 * it is reset to the current position after each kept move, and it grows with positions that gave
 * no move or threw. Manually supplied rotated positions take the same result routing but log no
 * image.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGamePositionSolver.AppliedMove
import com.zalvezo.android.chessvision.utils.recognition.IGamePositionSolver.CantFindMove
import com.zalvezo.android.chessvision.utils.recognition.IGamePositionSolver.ImpossibleMove
import com.zalvezo.android.chessvision.utils.recognition.IGamePositionSolver.NullMove
import com.zalvezo.android.chessvision.utils.recognition.IGamePositionSolver.SolverResult
import com.zalvezo.gametrack.utils.PositionData
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Vector
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

/**
 * class for game position tracking: it takes frames, transforms them to positions, solves them
 * and gives chess moves back
 */
@Suppress("TooManyFunctions", "TooGenericExceptionCaught")
open class GameTracker<V>(
    private val callback: IGameTracker.Callback,
    private val logger: IGameLogger<V>,
    private val solver: IGamePositionSolver,
    private val recognizer: IGameRecognizer<V>
) : IGameTracker<V> {

    /**
     * Positions that are skipped without calling the solver; initial capacity 8, growing by 4 when
     * full.
     */
    private val errorStack = Vector<PositionData>(8, 4)
    /**
     * Counts calls to needToSaveRightImage; every third call lets an image be logged.
     */
    private var imageDroppedCounter = 0
    /**
     * Number of frames saved through the logger; saving stops once it reaches 60.
     */
    private var imageLoggedCounter = 0
    /**
     * Last transform and gravity that were logged, so each is logged again only when it changes.
     */
    private var lastTransform: MatOfPoint2f? = null
    private var lastGravity: Point? = null

    /**
     * Records the solver's starting position and rotation once for each tracker built.
     */
    init {
        logger.log("START_POSITION", solver.currentPosition)
        logger.log("ROTATION", solver.rotation)
    }

    override fun recalibrate() {
        logger.log("RECALIBRATE", "")
        recognizer.recalibrate()
    }

    override fun reInit(fen: String) {
        logger.log("RE_INIT", PositionData(fen))
        // Resets the solver to the FEN, then pushes the solver's resulting position into the
        // recognizer so both work from the same board.
        solver.reInit(fen)
        recognizer.updateCurrentPosition(solver.currentPosition)
    }

    override fun tryRotatedPosition(position: PositionData) {
        logger.log("FORCE_ROTATED_POSITION", position)
        // A solver exception ends the call here after it is recorded. Otherwise the result is
        // routed with no frame and with falseMove set, so no image is logged and a kept move makes
        // the recognizer reuse its last frame.
        val result = try {
            solver.putRotatedPosition(position)
        } catch (e: Exception) {
            processSolverException(e, position)
            return
        }
        processSolverResult(result, null, true)
    }

    override fun putFrameData(frame: V) {
        val data = recognizer.putFrameData(frame, false)
        if (data == null) {
            processNullRecognize()
            return
        }
        // True when the solver left the position unresolved or threw. The frame is then recognized
        // once more with the second-pass flag, and any repeat request from that second analysis is
        // ignored.
        val needRepeat = analyseRecognitionData(data, frame)
        if (needRepeat) {
            val secondData = recognizer.putFrameData(frame, true)
            if (secondData != null)
                analyseRecognitionData(secondData, frame)
            else processNullRecognize()
        }
    }

    /**
     * @return boolean - should image be repeated for rotated position
     */
    private fun analyseRecognitionData(
        data: IGameRecognizer.RecognitionData,
        frame: V
    ): Boolean {
        checkTransformUpdate(data)
        checkGravityUpdate(data)
        val position = data.position
        val changes = data.changes
        // A position already in errorStack, including the current position after a kept move, is
        // not solved again and asks for no second pass.
        val positionIsRepeated = checkRepeatedPosition(position)
        if (positionIsRepeated) return false

        logNewPosition(changes, position)
        val result = try {
            solver.putPosition(position)
        } catch (e: Exception) {
            processSolverException(e, position)
            // The failing position is now in errorStack, so if the second pass reads the same
            // position it skips it.
            return true
        }
        return processSolverResult(result, frame)
    }

    /**
     * @return boolean - should rotated position be checked
     */
    private fun processSolverResult(result: SolverResult, frame: V?, falseMove: Boolean = false): Boolean {
        // Branch order matters because ImpossibleMove extends AppliedMove, which extends NullMove,
        // which extends CantFindMove. Each subclass must be matched before its parent, or it falls
        // into the parent's branch. Impossible and unfound moves ask for a second pass; applied
        // and null moves do not.
        return when (result) {
            is ImpossibleMove -> {
                impossibleMoveFound(result)
                true
            }
            is AppliedMove -> {
                appliedMoveFound(result, falseMove, frame)
                false
            }
            is NullMove -> {
                nullMoveFound(result)
                false
            }
            is CantFindMove -> {
                cantFindMove(result, falseMove)
                true
            }
            else -> {
                unknownResult(result)
                false
            }
        }
    }

    private fun appliedMoveFound(move: AppliedMove, falseMove: Boolean, frame: V?) {
        val used = tryUseMove(move, falseMove)
        // Images are logged only for moves the callback kept and only on the frame path, because
        // the rotated path passes a null frame.
        if (!used || frame == null) return
        logAfterMoveWasFound(move.fenAfterMoveApplied, move.fenAfterMoveApplied, frame)
    }

    private fun tryUseMove(move: AppliedMove, falseMove: Boolean): Boolean {
        logger.log("REPAIRED_POSITION", PositionData(move.repairedFen))
        logger.log("FOUND_MOVE", move.move.toFlashString())
        val fenAfterMoveApplied = move.fenAfterMoveApplied
        val foundMove = move.move
        // The callback decides whether the move is kept; if it refuses, the move is undone in the
        // solver.
        val used = callback.trackerFoundMove(foundMove)
        if (used) {
            applyMove(foundMove, fenAfterMoveApplied)
            // After a kept move on the rotated path the recognizer reuses its last frame. After a
            // refused move on the frame path it discards the position it recognized.
            if (falseMove) recognizer.useLastFrame()
        } else {
            discardFoundMove(foundMove)
            if (!falseMove) recognizer.discardPositionRecognized()
        }
        return used
    }

    private fun applyMove(move: Move, fenAfterMoveApplied: String) {
        logger.log("MOVE_USED", move.toFlashString())
        logger.log("MOVE_APPLIED_POSITION", PositionData(fenAfterMoveApplied))
        // After a kept move errorStack holds only the new current position, so further frames
        // showing that board are skipped.
        errorStack.clear()
        errorStack.addElement(solver.currentPosition)
        recognizer.updateCurrentPosition(solver.currentPosition)
    }

    private fun discardFoundMove(move: Move) {
        logger.log("TAG_MOVE_DROPPED", move.toFlashString())
        // Undoes the move in the solver and resyncs the recognizer to the position before it.
        solver.dropLastMove()
        recognizer.updateCurrentPosition(solver.currentPosition)
    }

    private fun logAfterMoveWasFound(
        fenAfterMoveApplied: String,
        currentFen: String,
        frame: V
    ) {
        // Only the piece-placement field, the text before the first space, is compared, so side to
        // move and move counters do not count as a change.
        val new = fenAfterMoveApplied.substringBefore(" ")
        val current = currentFen.substringBefore(" ")
        val moveApplied = new != current
        // The 60 check is evaluated first, so once the limit is hit needToSaveRightImage is no
        // longer called. It is also called only when the placement fields match, and it lets
        // through the 3rd, 6th, 9th and later such calls.
        if (imageLoggedCounter < 60 && (moveApplied || needToSaveRightImage())) {
            logger.log(frame, fenAfterMoveApplied)
            imageLoggedCounter++
        }
    }

    private fun impossibleMoveFound(move: ImpossibleMove) {
        logger.log("REPAIRED_POSITION", PositionData(move.repairedFen))
        val moveString = move.move.toFlashString()
        logger.log("ILLEGAL_MOVE", moveString)
        callback.trackerDetectedIllegalMove(moveString)
    }

    private fun nullMoveFound(move: NullMove) {
        logger.log("REPAIRED_POSITION", PositionData(move.repairedFen))
        logger.log("NULL_MOVE", "")
        // Adds the solver's current position to errorStack so the same position is not solved
        // again.
        errorStack.addElement(solver.currentPosition)
    }

    private fun cantFindMove(move: CantFindMove, falseMove: Boolean) {
        logger.log("REPAIRED_POSITION", PositionData(move.repairedFen))
        logger.log("MOVE_NOT_FOUND", "")
        // On the frame path the recognizer drops the position it recognized; the rotated path
        // leaves the recognizer as it is.
        if (!falseMove) recognizer.discardPositionRecognized()
        errorStack.addElement(solver.currentPosition)
        // inputFen is passed on rather than the repaired FEN.
        callback.trackerCantFindMove(move.inputFen)
    }

    private fun unknownResult(result: SolverResult) {
        // Results outside the four known types are only reported to Crashlytics and request no
        // second pass.
        FirebaseCrashlytics.getInstance()
            .recordException(Exception("UnknownResultFromSolver ${result.javaClass}"))
    }

    private fun needToSaveRightImage(): Boolean {
        // The counter is incremented before the check, so the first true comes on the third call.
        return ++imageDroppedCounter % 3 == 0
    }

    private fun processSolverException(e: Exception, data: PositionData) {
        FirebaseCrashlytics.getInstance().recordException(e)
        // Here the rejected input position itself is stored, so the same reading is not sent to
        // the solver again.
        errorStack.addElement(data)
        e.printStackTrace()
        if (e is Game.NativeGamerException) {
            // Only the solver's native exception is shown as an illegal move; an exception with no
            // message is reported as an empty string.
            callback.trackerDetectedIllegalMove(e.message ?: "")
        }
    }

    private fun logNewPosition(
        changes: ArrayList<Pair<Int, Int>>,
        data: PositionData
    ) {
        logger.log("CURRENT_POSITION", solver.currentPosition)
        logger.log("FRAME_DIFFERENCE", VisionUtils.formatChanges(changes))
        logger.log("NEW_POSITION", data)
    }

    private fun processNullRecognize() {
        logger.log("NULL_RECOGNIZE", "")
        FirebaseCrashlytics.getInstance().recordException(Exception("Null recognize"))
    }

    private fun checkRepeatedPosition(data: PositionData): Boolean {
        val contains = errorStack.contains(data)
        if (contains) logger.log("IN_ERROR_STACK", "")
        return contains
    }

    private fun checkTransformUpdate(data: IGameRecognizer.RecognitionData) {
        val transform = data.transform
        // lastTransform is updated only inside this branch, when a log is written. The points are
        // written one per line, and dropLast(1) removes the trailing newline.
        if (lastTransform != transform)
            logger.log("TRANSFORM",
                StringBuilder().apply {
                    transform.toList().forEach { append("$it\n") }
                }.dropLast(1).toString()).also { lastTransform = transform }
    }

    private fun checkGravityUpdate(data: IGameRecognizer.RecognitionData) {
        val gravity = data.gravity
        if (lastGravity != gravity)
            logger.log("GRAVITY", gravity.toString()).also { lastGravity = gravity }
    }
}
