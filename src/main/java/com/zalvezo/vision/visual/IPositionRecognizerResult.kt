package com.zalvezo.vision.visual

import com.zalvezo.gametrack.utils.PositionData

/**
 * An abstract class that defines the results returned from a position recognizer.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
abstract class `IPositionRecognizer$Result` {

    /**
     * Null when no position was produced, as in ImageScannerResult after an exception.
     */
    abstract val positionData: PositionData?

}
