package com.beldano.android.chessboard.engine

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * An engine as the engine screen drives it. The backends post 0 when ready (obj: MultiPV
 * support), 1 on an error (obj: text), 2 with an interim and 3 with the final result; the handler
 * hands them to the callback on the main thread.
 */
abstract class EngineHolder(private val callback: EngineHolderCallback) {

    protected val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> callback.onEngineInitialized(msg.obj as Boolean)
                1 -> callback.onEngineError(msg.obj as String)
                2 -> callback.onAnalysisInfo(msg.obj as AnalysisResult)
                3 -> callback.onAnalysisResult(msg.obj as AnalysisResult)
            }
        }
    }

    abstract val engineName: String

    /**
     * Starts the engine; throws when it can't be started.
     */
    abstract fun initEngine()

    abstract fun startAnalysis(request: AnalysisRequest)

    /**
     * Stops the running search; its result still arrives.
     */
    abstract fun stopEngine()

    abstract fun unloadEngine()
}
