package com.beldano.android.chessboard.engine

/**
 * The built-in Strelka engine, used when the UCI engine can't be started. Its searches are always
 * limited, so there is nothing to stop.
 */
class StrelkaEngineHolder(callback: EngineHolderCallback) : EngineHolder(callback) {

    override val engineName: String
        get() = "Strelka"

    override fun initEngine() {
        StrelkaAnalysisThread.start(handler)
    }

    override fun startAnalysis(request: AnalysisRequest) {
        StrelkaAnalysisThread.requestAnalysis(request)
    }

    override fun stopEngine() {
    }

    override fun unloadEngine() {
        StrelkaAnalysisThread.stop()
    }
}
