/*
 * Abstract common parent for the app's fragments; it adds no members to FragmentEx.
 */
package com.zalvezo.gametrack.ui.fragment

import com.beldano.android.ui.FragmentEx

abstract class BaseFragment : FragmentEx()
