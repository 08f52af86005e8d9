/*
 * Lets the owner of a record drag its row sideways and stores the drag distance in shift. During a
 * drag, shift stays between 0 and width. When the finger lifts, shift snaps to either end. For any
 * other user, invoke returns at once and no gesture is handled.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

import cc.runtick.app.core.User

internal class HorizontalDragGesture(
    private val record: HistoryRecordDto,
    private val user: User,
    private val width: Float,
    private val shift: MutableFloatState,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Only the athlete who owns the record can drag it.
        if (record.athleteId == user.id) {
            scope.detectHorizontalDragGestures(
                onDragEnd = {
                    // Snap fully open or closed at the halfway point.
                    shift.floatValue = if (shift.floatValue > width / 2f) width else 0f
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    shift.floatValue = (shift.floatValue + dragAmount).coerceIn(0f, width)
                },
            )
        }
    }
}
