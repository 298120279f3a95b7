package com.zalvezo.android.chessvision.utils.logging

/**
 * Interface for logging a game: text messages with a tag and frames such as Mat
 */

interface IGameLogger<T> {

    fun getGameStartTime(): Long

    fun log(tag: String, msg: Any)

    fun log(frame: T, label: String)

    fun gameFinished()
}
