package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.util.AttributeSet
import com.beldano.android.ui.preference.PreviewListPreference

/**
 * Move marker type list, shown in PreviewListDialog.
 */
class MoveMarkerPreference(context: Context, attrs: AttributeSet?) : PreviewListPreference(context, attrs)
