// Stands in for a device's surfaces (Robolectric gives a SurfaceView none): the start hands each laid-out SurfaceView
// (the chess board) a bitmap to draw on and puts it into the screen's PNG.
package com.zalvezo.standin.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    class Surface : FakeSurfaceHolder() {
        var frame: Bitmap? = null
        override fun lockCanvas(): Canvas? = frame?.let { Canvas(it) }
    }

    val surface = Surface()

    @Implementation
    override fun getHolder(): SurfaceHolder = surface
}
