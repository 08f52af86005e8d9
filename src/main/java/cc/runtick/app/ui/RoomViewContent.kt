/*
 * Draws a room's status panel from State values and a RoomModel supplied by the caller: a
 * connection row, the time-sync status with a progress bar while a sync runs, and a button that
 * starts a sync. Each State's value is read inside invoke, so Compose redraws the panel when that
 * state changes.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.services.RoomModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns the scope, so a sync started here runs for that scope's lifetime.
 */
internal class RoomViewContent(
    private val model: RoomModel,
    private val scope: CoroutineScope,
    private val connected: State<Boolean>,
    private val ready: State<Boolean>,
    private val syncing: State<Boolean>,
    private val progress: State<Int>,
    private val firing: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                imageVector = if (connected.value) Icons.Filled.Language else Icons.Filled.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = RT.muted,
            )
            Text(
                text = when {
                    connected.value && ready.value -> "两端已就绪"
                    connected.value -> "等待另一台手机"
                    else -> "连接中，自动重连…"
                },
                color = RT.ink,
                fontSize = 14.sp,
            )
        }

        // The sync status shows in both branches; only the progress bar depends on syncing.
        if (syncing.value) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TimeSyncStatus(model)
                LinearProgressIndicator(
                    progress = { progress.value.toFloat() / model.syncTarget },
                    modifier = Modifier.fillMaxWidth(),
                    color = RT.deep,
                    trackColor = RT.aqua.copy(alpha = 0.18f),
                )
            }
        } else {
            TimeSyncStatus(model)
        }

        // The button is enabled only when nothing is syncing or firing and the model is not
        // pressed, so no new sync can start while one is shown running.
        RTButton(
            onClick = { scope.launch { syncRoom(model) } },
            enabled = !syncing.value && !firing.value && !model.pressed,
        ) {
            Icon(Icons.Filled.Timer, null, modifier = Modifier.size(18.dp))
            Text("校准时钟")
        }

    }
}
