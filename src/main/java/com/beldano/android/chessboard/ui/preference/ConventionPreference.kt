package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * Opens ConventionDialog, the read-only page of notation symbols; stores nothing.
 */
class ConventionPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs)
