/*
 * Contract of the frame recognizer. It turns a frame into a position with its changed cells,
 * gravity point and board transform, or null when nothing is recognized, and it receives the
 * tracker's decisions about the last recognition.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.gametrack.utils.PositionData
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

interface IGameRecognizer<V> {

    /**
     * secondPass is true only for the repeat GameTracker makes after an unresolved first pass.
     */
    fun putFrameData(frame: V, secondPass: Boolean): RecognitionData?
    fun updateCurrentPosition(position: PositionData)
    fun discardPositionRecognized()
    fun useLastFrame()
    fun recalibrate()

    data class RecognitionData(
        val position: PositionData,
        val changes: ArrayList<Pair<Int, Int>>,
        val gravity: Point,
        val transform: MatOfPoint2f
    )
}
