package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.beldano.android.chessboard.BoardFactory
import com.beldano.android.ui.preference.PreviewListPreference

/**
 * Board theme list; each entry value is a BoardFactory theme index, previewed as a 2x2 checker.
 */
class BoardThemePreference(context: Context, attrs: AttributeSet?) : PreviewListPreference(context, attrs) {

    override fun getPreview(index: Int, size: Int): Bitmap? =
        BoardFactory.getInstance(context).getThemePreviewImage(entryValues[index].toString().toInt(), size)

    /**
     * BoardFactory keeps the theme it was built with, so boards made after a change need a new one.
     */
    override fun setValue(value: String?) {
        super.setValue(value)
        BoardFactory.clear()
    }
}
