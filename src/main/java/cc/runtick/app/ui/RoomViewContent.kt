/*
 * The room screen's layout and its status panel.
 *
 * The RoomViewContent class draws a room's status panel from State values and a RoomModel supplied by the caller: a
 * connection row, the time-sync status with a progress bar while a sync runs, and a button that
 * starts a sync. Each State's value is read inside invoke, so Compose redraws the panel when that
 * state changes.
 *
 * The RoomViewContent function lays out the room screen from state the caller holds. It only reads that state, and writes back
 * through the MutableState flags for sound check, help, history, exit confirmation, distance and
 * the dismissed recording. Which panels appear depends on the race: with no race or an inactive
 * one, sync and setup show; an active race shows its card and recording controls; a completed race
 * shows results. Both exit controls go through requestExit with the same confirmExit state.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.core.ClockMapping
import cc.runtick.app.core.MemberState
import cc.runtick.app.core.PendingEvent
import cc.runtick.app.core.Race
import cc.runtick.app.network.APIClient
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
            onClick = { scope.launch { calibrateRoom(model) } },
            enabled = !syncing.value && !firing.value && !model.pressed,
        ) {
            Icon(Icons.Filled.Timer, null, modifier = Modifier.size(18.dp))
            Text("校准时钟")
        }

    }
}

@Composable
internal fun RoomViewContent(
    model: RoomModel,
    leave: () -> Unit,
    race: Race?,
    raceRole: String?,
    distance: MutableState<String>,
    role: String?,
    clock: ClockMapping?,
    soundCheck: MutableState<Boolean>,
    finishVisible: Boolean,
    dismissedRecording: MutableState<String?>,
    api: APIClient?,
    showHistory: MutableState<Boolean>,
    busy: State<Boolean>,
    confirmExit: MutableState<Boolean>,
    showHelp: MutableState<Boolean>,
    scope: CoroutineScope,
    connected: State<Boolean>,
    ready: State<Boolean>,
    syncing: State<Boolean>,
    progress: State<Int>,
    firing: State<Boolean>,
    members: State<List<MemberState>>,
    pending: State<PendingEvent?>,
    submitting: State<Boolean>
) {
    RTBrand(
        Modifier.rtEntrance(0),
        true,
        { requestExit(model, leave, confirmExit) },
        busy.value,
        { showHelp.value = true }
    )
    RTHero(
        "房间 ${model.code}",
        when {
            // This is checked before active, so a completed race gets the results subtitle
            // whatever the role.
            race?.status == "completed" -> "本次成绩"
            race != null && race.active -> if (raceRole == "start") "起跑发令" else "终点记录"
            else -> "房间准备"
        },
        Modifier.rtEntrance(40),
        "准备好，就出发。"
    )
    // The sync panel shows when there is no race or the race is inactive, including a completed
    // race.
    if (race == null || !race.active) {
        RTCard("房间 ${model.code}", Modifier.rtEntrance(80)) {
            RoomViewContent(model, scope, connected, ready, syncing, progress, firing)()
        }
    }
    // This parses as race == null || (!active && status != "completed"), so the setup cards hide
    // both while a race runs and after it completes.
    if (race == null || !race.active && race.status != "completed") {
        RoleSelectionCard(model, connected.value, busy.value)
        RTCard("房间成员（${members.value.size}/2）", Modifier.rtEntrance(120)) {
            MembersPanel(members.value, model)
        }
    }
    race?.let { activeRace ->
        RaceCard(model, activeRace, raceRole, distance.value, { distance.value = it })
    }
    role?.let {
        if (race == null || !race.active && race.status != "completed") {
            RTButton(
                { soundCheck.value = true },
                Modifier,
                ready.value && connected.value && clock != null && !syncing.value && !busy.value,
                false
            ) {
                Text("测试录音设备")
            }
        }
    }
    if (raceRole == "start" || finishVisible) {
        // The back button appears only while the active race's id matches dismissedRecording;
        // clicking it sets that state to null, which removes the button.
        race?.takeIf { it.active && dismissedRecording.value == it.id }?.let {
            RTButton({ dismissedRecording.value = null }) { Text("返回") }
        }
    }
    if (race == null || !race.active) {
        Text("秒数使用起点用户在“我的—起跑设置”中的配置。", color = RT.muted, fontSize = 12.sp)
    }
    // The pending panel shows whenever a pending event exists, regardless of race state.
    pending.value?.let {
        RTCard("计时记录待同步") {
            PendingPanel(model, submitting.value)
        }
    }
    api?.let {
        RTButton({ showHistory.value = true }) { Text("历史成绩") }
    }
    RTButton({ requestExit(model, leave, confirmExit) }) { Text("退出房间") }
}
