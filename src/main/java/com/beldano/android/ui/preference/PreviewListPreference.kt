package com.beldano.android.ui.preference

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet

import androidx.preference.ListPreference

/**
 * List preference whose entries are shown by PreviewListDialog, each with the image given by
 * [getPreview].
 */
open class PreviewListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {

    /**
     * Preview of the entry at [index], [size] pixels square, or null for none.
     */
    open fun getPreview(index: Int, size: Int): Bitmap? = null
}
