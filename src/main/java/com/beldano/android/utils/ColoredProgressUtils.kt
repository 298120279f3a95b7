package com.beldano.android.utils

import android.graphics.Color

import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * Sets [progress] (0..100) and tints the indicator from green (low) through amber to red (high).
 */
fun setColoredProgress(indicator: CircularProgressIndicator, progress: Int) {
    indicator.progress = progress
    indicator.setIndicatorColor(
        when {
            progress < 34 -> Color.rgb(0x4C, 0xAF, 0x50)
            progress < 67 -> Color.rgb(0xFF, 0xB3, 0x00)
            else -> Color.rgb(0xE5, 0x39, 0x35)
        }
    )
}
