package com.beldano.android.swipeactionslayout

/**
 * Direction of a horizontal swipe, relative to the layout direction: START is a swipe from the
 * start edge towards the end (left to right in left-to-right layouts), END the opposite.
 */
enum class SwipeDirection {
    START,
    END
}
