/*
 * Converts between elapsedRealtime nanoseconds and wall-clock milliseconds using one anchor pair,
 * so now() keeps advancing steadily even if the wall clock is changed later. For example, nanosAt
 * maps a time 2 ms past anchorUTC to anchorNanos + 2_000_000.
 */
package cc.runtick.app.core

import android.os.SystemClock

/** Uses SystemClock.elapsedRealtimeNanos as the local monotonic base; UTC values are anchored once when the object is first loaded. */
object MonotonicClock {
    private val anchorNanos = SystemClock.elapsedRealtimeNanos()
    private val anchorUTC = System.currentTimeMillis().toDouble()
    fun rawNanos(): Long = SystemClock.elapsedRealtimeNanos()
    fun nanosAt(localMs: Double): Long = anchorNanos + ((localMs - anchorUTC) * 1_000_000).toLong()

    fun now(): Double = anchorUTC + (rawNanos() - anchorNanos) / 1_000_000.0
    fun fromNanos(nanos: Long): Double = now() + (nanos - System.nanoTime()) / 1_000_000.0
}
