/*
 * Creates a tracker for frame type V that is bound to the given callback.
 */
package com.zalvezo.android.chessvision.utils.recognition

interface IGameTrackerProvider<V> {

    fun provide(callback: IGameTracker.Callback): IGameTracker<V>

}
