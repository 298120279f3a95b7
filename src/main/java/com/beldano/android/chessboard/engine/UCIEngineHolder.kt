package com.beldano.android.chessboard.engine

/**
 * A UCI engine process: the bundled engine (bundled is true) or one installed from another app or
 * a file; both are driven alike.
 */
class UCIEngineHolder(callback: EngineHolderCallback, private val path: String, bundled: Boolean) : EngineHolder(callback) {
    private val wrapper = UCIWrapper(handler)

    override val engineName: String
        get() = wrapper.engineName

    override fun initEngine() {
        wrapper.init(path)
    }

    override fun startAnalysis(request: AnalysisRequest) {
        wrapper.analyze(request)
    }

    override fun stopEngine() {
        wrapper.stop()
    }

    override fun unloadEngine() {
        wrapper.quit()
    }
}
