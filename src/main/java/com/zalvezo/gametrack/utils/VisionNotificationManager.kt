package com.zalvezo.gametrack.utils

/**
 * Object for generating new notification ids
 */
object VisionNotificationManager {
    /**
     * Starts at -1 so the first id is 0. Ids restart with the process.
     */
    private var currentId = -1

    @Synchronized
    fun getNewId() = ++currentId
}
