package com.beldano.android.ui

import android.content.Context

import androidx.fragment.app.FragmentManager

/**
 * Host (activity or fragment) seen through its context, fragment manager and chosen locale.
 */
interface ContextHolder {
    val contextEx: Context?
    val fragmentManagerEx: FragmentManager
    /** Language code applied on create and resume; empty keeps the current one. */
    val currentLocale: String
}
