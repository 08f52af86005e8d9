/*
 * Lays out the room screen from state the caller holds. It only reads that state, and writes back
 * through the MutableState flags for sound check, help, history, exit confirmation, distance and
 * the dismissed recording. Which panels appear depends on the race: with no race or an inactive
 * one, sync and setup show; an active race shows its card and recording controls; a completed race
 * shows results. Both exit controls go through requestExit with the same confirmExit state.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.runtick.app.core.ClockMapping
import cc.runtick.app.core.MemberState
import cc.runtick.app.core.PendingEvent
import cc.runtick.app.core.Race
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.RoomModel
import kotlinx.coroutines.CoroutineScope

@Composable
private fun RoomViewContent(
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
            // This is checked before isActive, so a completed race gets the results subtitle
            // whatever the role.
            race?.status == "completed" -> "本次成绩"
            race != null && race.isActive -> if (raceRole == "start") "起跑发令" else "终点记录"
            else -> "房间准备"
        },
        Modifier.rtEntrance(40),
        "准备好，就出发。"
    )
    // The sync panel shows when there is no race or the race is inactive, including a completed
    // race.
    if (race == null || !race.isActive) {
        RTCard("房间 ${model.code}", Modifier.rtEntrance(80)) {
            RoomSyncPanel(model, scope, connected.value, ready.value, syncing.value, progress.value, firing.value)
        }
    }
    // This parses as race == null || (!isActive && status != "completed"), so the setup cards hide
    // both while a race runs and after it completes.
    if (race == null || !race.isActive && race.status != "completed") {
        RoleSelectionCard(model, connected.value, busy.value)
        RTCard("房间成员（${members.value.size}/2）", Modifier.rtEntrance(120)) {
            MembersPanel(members.value, model)
        }
    }
    race?.let { activeRace ->
        RaceCard(model, activeRace, raceRole, distance.value, { distance.value = it })
    }
    role?.let {
        if (race == null || !race.isActive && race.status != "completed") {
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
        race?.takeIf { it.isActive && dismissedRecording.value == it.id }?.let {
            RTButton({ dismissedRecording.value = null }) { Text("返回") }
        }
    }
    if (race == null || !race.isActive) {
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
