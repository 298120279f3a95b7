/*
 * Estimates where the direction of gravity falls on a camera image from a single accelerometer
 * reading. Construction registers a listener that stores two tilt angles from the first event and
 * then unregisters itself. getGravityDeviation projects those angles onto an image of the given
 * size, using the horizontal and vertical view angles in degrees.
 */
package com.zalvezo.vision.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.opencv.core.Point
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt
import kotlin.math.tan

class AndroidOnImageGravityPointer private constructor(
  context: Context,
  private val viewAngles: FloatArray
) : IGravityInformer {

  private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    ?: throw Exception("No sensor service found")
  private val gravitySensor: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
  private val eventListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      sensorManager.unregisterListener(this)
      // Scales each axis by one over the vector length so acos gets a cosine in [-1, 1];
      // subtracting π/2 turns an axis level with the ground into an angle of 0.
      val inverseNorm = 1f / sqrt(event.values.fold(0f) { sum, value -> sum + value * value })
      angleY = acos((event.values[0] * inverseNorm).toDouble()) - 0.5 * PI
      angleX = acos((event.values[1] * inverseNorm).toDouble()) - 0.5 * PI
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
  }

  init {
    sensorManager.registerListener(eventListener, gravitySensor, SensorManager.SENSOR_DELAY_UI)
  }

  private var angleX = 0.0
  private var angleY = 0.0

  companion object {
    /**
     * Any exception during construction, such as a missing sensor service, gives null instead.
     */
    fun tryCreate(context: Context, viewAngles: FloatArray) = try {
      AndroidOnImageGravityPointer(context, viewAngles)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Pinhole projection: the image centre is shifted by half the size times tan(angle) over
   * tan(half the view angle); with width 640, a 60 degree view and angleX 0, x is 320.
   */
  private fun findGravityDeviation(
    viewAngles: FloatArray,
    width: Int,
    height: Int,
    angleX: Double,
    angleY: Double
  ): Point = Point(
    width / 2.0 - width * tan(angleX) / 2 / tan(viewAngles[0] / 360 * PI),
    height / 2.0 - (height * tan(angleY)) / 2 / tan(viewAngles[1] / 360 * PI)
  )

  override fun getGravityDeviation(width: Int, height: Int): Point {
    return findGravityDeviation(viewAngles, width, height, angleX, angleY)
  }
}
