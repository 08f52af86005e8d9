/*
 * Shows a button that clears the soundCheck flag and then launches model.beginRecording(true) in
 * the caller's scope. The click handler therefore returns without waiting for the recording to
 * finish.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cc.runtick.app.services.RoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RoomViewSoundCheckButton(
    soundCheck: MutableState<Boolean>,
    scope: CoroutineScope,
    model: RoomModel
) {
    TextButton(
        onClick = {
            soundCheck.value = false
            scope.launch { model.beginRecording(true) }
        },
        content = { Text("录一秒") }
    )
}
