/*
 * Listens to the linear-acceleration and gyroscope sensors and, once the start signal is given,
 * feeds MotionGate timestamped samples to report one ReactionResult per start. prepare must run
 * first; it resets state and sets preflight, which gun checks. Each start finishes at most once
 * through complete, from detected motion, the 30-second timeout, end, or an unready preflight;
 * complete calls stop, which unregisters the sensors, so the next start needs prepare again.
 */
package cc.runtick.app.services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.MotionGate
import cc.runtick.app.core.ReactionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sqrt

// 以线性加速度和陀螺仪数据检测起跑反应。
class ReactionMotion(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var gate = MotionGate()
    private var callback: ((ReactionResult) -> Unit)? = null
    private var timeout: Job? = null
    private var gunAt: Double? = null
    private var received = false
    /**
     * Passed as the result status whenever gun finds it is not ready.
     */
    private var preflight = "unavailable"
    private var gyro = 0.0
    /**
     * Zero means no gyroscope sample has arrived since prepare.
     */
    private var gyroAt = 0L

    suspend fun prepare(enabled: Boolean = true) {
        stop()
        gate = MotionGate()
        received = false
        preflight = "unavailable"
        gyroAt = 0L
        if (!enabled) {
            preflight = "disabled"
            return
        }
        val linear = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) ?: return
        // A missing sensor returns with preflight still unavailable.
        val gyro = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return
        // 任一传感器注册失败或抛错都按不可用处理。
        try {
            // 10_000 is the sampling period in microseconds, about 100 samples per second.
            if (!manager.registerListener(this, gyro, 10_000) || !manager.registerListener(this, linear, 10_000)) {
                stop()
                return
            }
        } catch (_: Exception) {
            stop()
            return
        }
        preflight = "ready"
    }

    override fun onSensorChanged(event: SensorEvent) {
        val magnitude = sqrt(event.values.take(3).sumOf { it.toDouble().let { v -> v * v } })
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            gyro = magnitude
            gyroAt = event.timestamp
            return
        }
        // Acceleration is used only when a gyroscope reading from at most 200 ms earlier exists;
        // timestamps are nanoseconds.
        if (gyroAt == 0L || event.timestamp - gyroAt > 200_000_000) return
        received = true
        // received is set before this check, so samples arriving before the gun still turn the
        // timeout status into timeout rather than unavailable.
        gunAt ?: return
        // Shifts the sensor time into MonotonicClock milliseconds by the event's age: an event 4
        // ms old becomes now minus 4.
        val sensorAt = MonotonicClock.now() + (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1_000_000.0
        gate.sample(sensorAt, magnitude, gyro)
        report()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    fun gun(at: Double, action: (ReactionResult) -> Unit) {
        gate.arm(at)
        gunAt = at
        callback = action
        if (preflight != "ready") {
            complete(ReactionResult(null, preflight))
            return
        }
        report()
        // report may already have completed and cleared the callback, and then no timeout starts.
        if (callback != null) {
            timeout = scope.launch {
                delay(30_000)
                complete(ReactionResult(null, if (received) "timeout" else "unavailable"))
            }
        }
    }

    private fun report() {
        val gun = gunAt ?: return
        val motion = gate.movedAt ?: return
        if (callback == null) return
        val delta = motion - gun
        // Motion more than 120 s before or 30 s after the gun is ignored.
        if (delta !in -120_000.0..30_000.0) return
        // Under 100 ms counts as a false start: delta 85 gives false_start, 140 gives detected.
        complete(ReactionResult(delta, if (delta < 100) "false_start" else "detected"))
    }

    private fun complete(value: ReactionResult) {
        val action = callback
        // Clearing the callback before invoking keeps a re-entrant call from completing twice.
        stop()
        action?.invoke(value)
    }

    fun end(status: String = "cancelled") =
        if (callback != null) complete(ReactionResult(null, status)) else stop()

    fun stop() {
        manager.unregisterListener(this)
        timeout?.cancel()
        timeout = null
        callback = null
        gunAt = null
    }
}
