/*
 * Tracks one finger on the finish pad. The first unconsumed down starts a press. Lifting that same
 * finger inside the pad reports a release time. Every exit path ends in cancelPress.
 */
package cc.runtick.app.ui

import android.os.SystemClock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.services.RoomModel

suspend fun AwaitPointerEventScope.roomFinishPadPress(model: RoomModel) {
    val down = awaitFirstDown(requireUnconsumed = true)
    val pointerId = down.id
    model.press()
    try {
        while (true) {
            val event = awaitPointerEvent()
            val currentChange = event.changes.firstOrNull { it.id == pointerId } ?: break
            if (currentChange.isConsumed) break
            // The loop ends without a release if the tracked pointer is gone or consumed, a second
            // finger is down, or it moves outside the pad.
            if (event.changes.count { it.pressed } > 1) break
            val insideX = currentChange.position.x in 0f..size.width.toFloat()
            val insideY = currentChange.position.y in 0f..size.height.toFloat()
            if (!insideX || !insideY) break
            if (!currentChange.pressed) {
                // Shift the event's uptime onto the monotonic clock
                val eventMillis = MonotonicClock.now() + currentChange.uptimeMillis -
                    SystemClock.uptimeMillis()
                // E.g. event uptime 1000, current uptime 1030, monotonic now 5030 gives 5000.
                model.release(eventMillis)
                break
            }
        }
    } finally {
        // Runs after a release too, and when the gesture coroutine is cancelled.
        model.cancelPress()
    }
}
