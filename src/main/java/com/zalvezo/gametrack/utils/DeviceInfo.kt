package com.zalvezo.gametrack.utils

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * Identifies the install and the device in support mails, error reports and game logs.
 */
object DeviceInfo {
    enum class Tag {
        DEVICE_UUID,
        DEVICE_SYSTEM_VERSION
    }

    /**
     * DEVICE_UUID is made once per install and kept in the preferences; it is safe in file names.
     */
    @Synchronized
    fun getDeviceInfo(context: Context, tag: Tag): String = when (tag) {
        Tag.DEVICE_UUID -> {
            val preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
            preferences.getString("key_device_uuid", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("key_device_uuid", it).apply()
            }
        }
        Tag.DEVICE_SYSTEM_VERSION ->
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }
}
