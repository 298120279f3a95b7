package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.util.AttributeSet
import com.beldano.android.ui.preference.PreviewListPreference

/**
 * Piece theme list, shown in PreviewListDialog.
 */
class PieceThemePreference(context: Context, attrs: AttributeSet?) : PreviewListPreference(context, attrs)
