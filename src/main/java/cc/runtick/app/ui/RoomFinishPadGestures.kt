/*
 * Runs roomFinishPadPress on the finish pad once for every gesture, one press cycle each.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

import cc.runtick.app.services.RoomModel

suspend fun PointerInputScope.roomFinishPadGestures(model: RoomModel) {
    awaitEachGesture { roomFinishPadPress(model) }
}
