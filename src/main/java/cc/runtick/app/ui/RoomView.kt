/*
 * The room screen. It collects the room model's state and shows either the room (RoomViewContent)
 * or, while a race is active and the user has not gone back to the room, the full-screen recording
 * view of this phone's race role: the starter pad (cue, countdown, fire button, volume warning) or
 * the finish pad (hold, release at the line). It starts the auto-fire for each race, keeps the
 * screen on, resumes the room when the app returns, and hosts the record, exit and help dialogs
 * and the room's history.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.Race
import cc.runtick.app.services.AppModel
import cc.runtick.app.services.RoomModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RoomView(appModel: AppModel, room: RoomModel) {
    val scope = rememberCoroutineScope()
    val raceState = room.raceFlow.collectAsState()
    val connected = room.connectedFlow.collectAsState()
    val ready = room.readyFlow.collectAsState()
    val syncing = room.syncingFlow.collectAsState()
    val progress = room.progressFlow.collectAsState()
    val firing = room.firingFlow.collectAsState()
    val members = room.membersFlow.collectAsState()
    val pending = room.pendingFlow.collectAsState()
    val submitting = room.submittingFlow.collectAsState()
    val busy = room.busyFlow.collectAsState()
    val clock = room.clockFlow.collectAsState()
    val user = appModel.userFlow.collectAsState().value
    // A failed leave reports through the app model.
    val appError = appModel.errorFlow.collectAsState().value
    val error = room.errorFlow.collectAsState().value.ifEmpty { appError }
    // RoleSelection is not state-backed: picks and polls bump this revision, so the role redraws.
    room.roleRevisionFlow.collectAsState().value
    val distance = remember { mutableStateOf("") }
    val soundCheck = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    val confirmExit = remember { mutableStateOf(false) }
    // The id of the race whose recording view the user left with 「返回房间」.
    val dismissedRecording = remember { mutableStateOf<String?>(null) }
    val race = raceState.value
    val raceRole = room.raceRole
    val leave = { scope.launch { appModel.perform { appModel.leave() } }; Unit }

    LaunchedEffect(race?.id, raceRole) { room.autoFire() }
    val view = LocalView.current
    DisposableEffect(view) {
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        SoloStartKeepScreenOn(view, previous)
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, room) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) room.resume() }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer)
    }

    // The finish pad is done once a finish is captured: pending until sent, then on the race.
    val finishVisible = raceRole == "finish" && race?.finishAt == null && pending.value == null
    val recording = race != null && race.active && dismissedRecording.value != race.id
    when {
        showHistory.value && user != null -> HistoryView(appModel.api!!, user, room.code) { showHistory.value = false }
        race != null && recording && raceRole == "start" -> RoomStarterPad(room, race, error) { dismissedRecording.value = race.id }
        race != null && recording && finishVisible -> RoomFinishPad(room, error) { dismissedRecording.value = race.id }
        else -> RTPage {
            RoomViewContent(
                room, leave, race, raceRole, distance, room.role, clock.value, soundCheck, finishVisible, dismissedRecording,
                appModel.api, showHistory, busy, confirmExit, showHelp, scope, connected, ready, syncing, progress, firing,
                members, pending, submitting,
            )
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }

    if (soundCheck.value) {
        AlertDialog(
            onDismissRequest = { soundCheck.value = false },
            confirmButton = { RoomViewSoundCheckButton(soundCheck, scope, room) },
            dismissButton = {
                TextButton({ soundCheck.value = false; scope.launch { RoomViewRecordAction(room)() } }) { Text("不播放「各就各位」") }
            },
            title = { Text("开始记录") },
            text = { Text("两台手机将进入记录页。本轮是否播放「各就各位」？") },
        )
    }
    if (confirmExit.value) {
        AlertDialog(
            onDismissRequest = { confirmExit.value = false },
            confirmButton = { TextButton({ requestExit(room, leave, confirmExit) }) { Text("确认退出") } },
            dismissButton = { TextButton({ confirmExit.value = false }) { Text("取消") } },
            title = { Text("退出房间？") },
            text = { Text("退出后保留登录和成绩，再次加入需输入房间号。") },
        )
    }
    if (showHelp.value) RTGlobalHelpSheet({ showHelp.value = false })
}

/** MonotonicClock's now, refreshed ten times a second for countdowns and stage text. */
@Composable
internal fun rememberNow(): Double {
    var now by remember { mutableDoubleStateOf(MonotonicClock.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(100)
            now = MonotonicClock.now()
        }
    }
    return now
}

/** The full-screen page both pads share: title, the pad, the error and 「返回房间」. */
@Composable
private fun RecordingPage(title: String, error: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().rtBackdrop().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        RTHero("记录页", title)
        content()
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        RTButton(onBack) { RTButtonText("返回房间") }
    }
}

@Composable
private fun RoomStarterPad(model: RoomModel, race: Race, error: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val cue = model.cueFlow.collectAsState().value
    val deadline = model.cueDeadlineFlow.collectAsState().value
    val firing = model.firingFlow.collectAsState().value
    val volumeWarning = model.volumeWarningFlow.collectAsState().value
    val now = rememberNow()
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, model) {
        // Going to the background stops the calls and the gun.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) model.interrupt() }
        owner.lifecycle.addObserver(observer)
        RoomStarterPadDisposable(owner, observer, model)
    }
    RecordingPage("起跑发令", error, onBack) {
        RTCard {
            Text(cue ?: "准备发令", color = RT.ink, fontSize = 40.sp, fontWeight = FontWeight.Black)
            deadline?.let { Text("%.1f 秒".format(((it - now) / 1000).coerceAtLeast(0.0)), color = RT.muted, fontSize = 18.sp) }
            RTButton({ scope.launch { StarterPadFireAction(model)() } }, enabled = !firing && race.startAt == null, secondary = false) {
                RTButtonText("发令")
            }
        }
        if (volumeWarning) {
            RTCard {
                Text("媒体音量未调至最大，发令声可能听不清。请调高音量。", color = RT.ink, fontSize = 14.sp)
                RTButton({ model.dismissVolumeWarning() }) { RTButtonText("知道了") }
            }
        }
    }
}

@Composable
private fun RoomFinishPad(model: RoomModel, error: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val pressed = model.pressedFlow.collectAsState().value
    val syncing = model.syncingFlow.collectAsState().value
    val now = rememberNow()
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, model) {
        // Going to the background drops a held press, so it records nothing.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) model.cancelPress() }
        owner.lifecycle.addObserver(observer)
        FinishPadDisposeResult(owner, observer, model)
    }
    RecordingPage("终点记录", error, onBack) {
        Text(model.stageText(now), color = RT.deep, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Box(
            Modifier.fillMaxWidth().height(320.dp)
                .background(if (pressed) RT.deep else RT.lemon, RoundedCornerShape(28.dp))
                .pointerInput(model) { roomFinishPadGestures(model) },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (pressed) "冲线时松手" else "按住此处", color = if (pressed) Color.White else RT.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
        RTButton({ scope.launch { RoomFinishPadCalibrate(model) } }, enabled = !syncing && !pressed) { RTButtonText("重新校时") }
    }
}
