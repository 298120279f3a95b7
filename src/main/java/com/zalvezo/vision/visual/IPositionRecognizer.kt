package com.zalvezo.vision.visual

import com.zalvezo.gametrack.utils.PositionData

interface IPositionRecognizer {

    /**
     * Empty base type for position recognizer inputs.
     */
    abstract class Data

    /**
     * An abstract class that defines the results returned from a position recognizer.
     */
    abstract class Result {

        /**
         * Null when no position was produced, as in ImageScannerResult after an exception.
         */
        abstract val positionData: PositionData?

    }
}
