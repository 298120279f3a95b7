package com.beldano.android.chessboard.engine

/**
 * What an engine holder reports, always on the main thread.
 */
interface EngineHolderCallback {
    fun onEngineInitialized(multiPVSupported: Boolean)

    fun onEngineError(errorText: String)

    fun onAnalysisInfo(result: AnalysisResult)

    fun onAnalysisResult(result: AnalysisResult)
}
