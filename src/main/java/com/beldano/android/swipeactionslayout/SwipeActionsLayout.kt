package com.beldano.android.swipeactionslayout

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

import kotlin.math.abs

/**
 * Frame around a content view (the notation) that reports horizontal flings over it to its
 * [ActionsListener]. The touches still reach the content.
 */
class SwipeActionsLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface ActionsListener {
        fun onActionSelected(direction: SwipeDirection)
    }

    private var listener: ActionsListener? = null

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claims the touch stream even when the content does not take it.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) {
                return false
            }
            val dx = e2.x - e1.x
            // Only a mostly horizontal move of at least a quarter of the width counts.
            if (abs(dx) < width / 4f || abs(dx) < 2 * abs(e2.y - e1.y)) {
                return false
            }
            val towardsEnd = (dx > 0) != (layoutDirection == LAYOUT_DIRECTION_RTL)
            listener?.onActionSelected(if (towardsEnd) SwipeDirection.START else SwipeDirection.END)
            return true
        }
    })

    fun setActionsListener(listener: ActionsListener) {
        this.listener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev) || handled
    }
}
