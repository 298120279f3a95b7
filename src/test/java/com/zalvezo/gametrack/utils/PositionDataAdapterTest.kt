/*
 * Checks PositionDataAdapter's FEN output for a sparse position, both unturned and turned by
 * quarter turns, and that PositionData equality ignores the orientation flag. The GameTrack native
 * library is loaded once before the tests.
 */
package com.zalvezo.gametrack.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PositionDataAdapterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun load() = System.loadLibrary("GameTrack")
    }

    private val position = PositionData("r3k3/8/8/8/8/8/8/4K2R w - - 0 1")

    @Test
    fun generatesFenAndQuarterTurnedFens() {
        assertEquals("r3k3/8/8/8/8/8/8/4K2R w - - 0 1", PositionDataAdapter.generateFen(position, true))
        assertEquals("r3k3/8/8/8/8/8/8/4K2R w - - 0 1", PositionDataAdapter.generateRotateFen(position, true, 0))
        // clockwise: a8 goes to h8, e1 to a4
        assertEquals("7r/8/8/8/K6k/8/8/R7 b - - 0 1", PositionDataAdapter.generateRotateFen(position, false, 1))
        // In a half turn, a8 goes to h1, e8 to d1, e1 to d8 and h1 to a8. In these calls the
        // boolean picks the side to move that is written: true gives w and false gives b.
        assertEquals("R2K4/8/8/8/8/8/8/3k3r w - - 0 1", PositionDataAdapter.generateRotateFen(position, true, 2))
    }

    @Test
    fun equalPositionsAreFoundInHashedSets() {
        // This has the same FEN but the opposite orientation, so equals and hashCode must both
        // agree for the set lookup below to succeed.
        val turned = PositionData("r3k3/8/8/8/8/8/8/4K2R w - - 0 1").apply { orientation = false }
        assertEquals(position, turned)
        assertTrue(turned in hashSetOf(position))
    }
}
