/*
 * The solo start screen: 开始 asks whether to play 各就各位, then StarterAudio plays the stages of
 * the user's saved starter settings with cues and a countdown, and ReactionMotion measures the
 * reaction after the gun; the result shows and the attempt is queued and posted to /api/starts.
 * 停止, leaving the screen or sending the app to the background stops sound and detection. A low
 * media volume shows a warning until 知道了. Also the start/stop functions and the small state
 * setters the solo start files share.
 */
package cc.runtick.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.core.reactionText
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.AudioReadiness
import cc.runtick.app.services.ReactionMotion
import cc.runtick.app.services.StarterAudio
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns every holder of one solo attempt and connects them to the start and stop paths. 开始 only
 * opens the confirm dialog, whose buttons pass the holders and the play choice to
 * SoloStartConfirmCueButton. start launches the attempt built by SoloStartViewStart as a Job kept
 * in task. stopSolo is called from 停止 and from the lifecycle observer on ON_STOP. Both start and
 * stopSolo put a new UUID in generation before cancelling task, so an attempt holding an older
 * token can tell that it no longer matches. While shown, the screen is kept on, and the earlier
 * keepScreenOn value goes to SoloStartKeepScreenOn.
 */
@Composable
fun SoloStartView(api: APIClient, user: User, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audio = remember { StarterAudio(context) }
    val motion = remember { ReactionMotion(context) }
    val stages = remember { mutableStateOf(emptyList<StageDelay>()) }
    val loading = remember { mutableStateOf(true) }
    val confirmCue = remember { mutableStateOf(false) }
    val running = remember { mutableStateOf(false) }
    val volumeWarning = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ReactionResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val cue = remember { mutableStateOf("") }
    // Identifies the current attempt. start and stopSolo both replace it, and the attempt receives
    // both its own token and this holder so it can compare them.
    val generation = remember { mutableStateOf(UUID.randomUUID()) }
    // The end of the countdown, compared against now; the display divides the difference by 1000
    // to get seconds. null hides the countdown.
    val deadline = remember { mutableStateOf<Double?>(null) }
    // The running attempt's coroutine, kept so a new start or a stop can cancel it.
    val task = remember { mutableStateOf<Job?>(null) }
    val now = rememberNow()
    val lifecycle = LocalLifecycleOwner.current
    val view = LocalView.current
    // Keyed on Unit, so the stages load once per entry. Until they arrive, stages is empty and 开始
    // stays disabled.
    LaunchedEffect(Unit) { runUserStarterSettingsLoad(api, error, stages, loading) }
    DisposableEffect(lifecycle) {
        // Sending the app to the background (ON_STOP) ends any attempt while the screen stays
        // composed. With no attempt running, task is null and the cancel does nothing.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopSolo(audio, motion, generation, task, running, deadline, volumeWarning)
        }
        lifecycle.lifecycle.addObserver(observer)
        // DisposableEffect must end with a dispose result; SoloStartStopOnDispose builds it from
        // the same lifecycle, observer and holders.
        SoloStartStopOnDispose(lifecycle, observer, audio, motion, generation, task, running, deadline, volumeWarning)
    }
    DisposableEffect(view) {
        // The previous flag is saved before forcing the screen on. It is handed to
        // SoloStartKeepScreenOn, whose result is this effect's dispose handler.
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        SoloStartKeepScreenOn(view, previous)
    }
    BackHandler(onBack = onBack)
    // An attempt is under way from 开始 until its reaction result arrives or it is stopped.
    val active = running.value && result.value == null
    RTPage {
        RTHero("单人发令", "起跑反应", subtitle = "点开始后听口令起跑，手机的运动传感器记录起跑反应时。")
        // start sets this warning; stopSolo and 知道了 clear it.
        if (volumeWarning.value) {
            RTCard {
                Text("媒体音量偏低，可能听不清发令。请调高媒体音量。", color = RT.ink)
                SoloStartDismissButton(volumeWarning)()
            }
        }
        RTCard {
            // The cue shows only while running. stopSolo does not empty cue, so an old cue stays
            // hidden until start clears it.
            if (running.value && cue.value.isNotEmpty()) Text(cue.value, color = RT.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            // Seconds left, floored at zero: a deadline 2,300 ms ahead shows 2.3 秒, and one
            // already passed shows 0.0 秒.
            deadline.value?.let { Text("%.1f 秒".format(((it - now) / 1000).coerceAtLeast(0.0)), color = RT.muted) }
            // stopSolo leaves the result in place, so the last reaction stays visible after a
            // stop; start clears it.
            result.value?.let { Text(reactionText(it.reactionMs, it.reactionStatus), color = RT.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
            // Once a result arrives, the button returns to 开始 even if running is still true.
            if (active) {
                RTButton({ stopSolo(audio, motion, generation, task, running, deadline, volumeWarning) }) { RTButtonText("停止") }
            } else {
                // Enabled only when exactly three stages are held. This button opens the dialog;
                // it does not start the attempt itself.
                RTButton({ setConfirmCue(confirmCue, true) }, enabled = stages.value.size == 3, secondary = false) { RTButtonText("开始") }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        TextButton(onBack) { Text("返回") }
    }
    if (confirmCue.value) {
        // play is true for the confirm button and false for the dismiss button; every holder is
        // passed through unchanged.
        val button = { play: Boolean ->
            SoloStartConfirmCueButton(stages, context, scope, motion, audio, user, api, confirmCue, running, volumeWarning, result, error, cue, generation, deadline, task, play)
        }
        // Tapping outside only closes the dialog, and no attempt starts.
        AlertDialog(
            onDismissRequest = { setConfirmCue(confirmCue, false) },
            confirmButton = { button(true)() },
            dismissButton = { button(false)() },
            title = { Text("播放「各就各位」？") },
            text = { Text("仅选择本次是否播放；跳过时也跳过该段等待。") },
        )
    }
}

/** Starts a new attempt: a new token and id, a clean result and error, and the volume check. */
internal fun start(
    context: Context,
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    stages: MutableState<List<StageDelay>>,
    volumeWarning: MutableState<Boolean>,
    result: MutableState<ReactionResult?>,
    error: MutableState<String?>,
    cue: MutableState<String>,
    generation: MutableState<UUID>,
    motion: ReactionMotion,
    audio: StarterAudio,
    deadline: MutableState<Double?>,
    api: APIClient,
    user: User,
    task: MutableState<Job?>,
) {
    val token = UUID.randomUUID()
    // generation changes before the old job is cancelled, so anything the old attempt checks from
    // here on sees a token other than its own.
    generation.value = token
    task.value?.cancel()
    setSoloResult(result, null)
    setSoloError(error, null)
    setSoloCue(cue, "")
    // Any media volume below 100 percent shows the warning: at 80 it shows, and only at 100 it
    // does not.
    setVolumeWarning(volumeWarning, AudioReadiness.volumePercent(context) < 100)
    // Set before the launch. With the result cleared above, this makes active true at once, so 停止
    // replaces 开始.
    running.value = true
    // The attempt gets the token and the generation holder to compare, plus a second random UUID
    // string separate from the token.
    val attempt = SoloStartViewStart(motion, getStages(stages), token, audio, generation, cue, deadline, context, api, user, UUID.randomUUID().toString(), scope, result, error, task, running, volumeWarning)
    // The job is kept so the next start or stopSolo can cancel it.
    task.value = scope.launch { attempt(this) }
}

/** Stops sound and detection; the new generation makes the stopped attempt leave the state alone. */
internal fun stopSolo(
    audio: StarterAudio,
    motion: ReactionMotion,
    generation: MutableState<UUID>,
    task: MutableState<Job?>,
    running: MutableState<Boolean>,
    deadline: MutableState<Double?>,
    volumeWarning: MutableState<Boolean>,
) {
    generation.value = UUID.randomUUID()
    task.value?.cancel()
    task.value = null
    // Sound and sensors are stopped here directly rather than left to the cancelled coroutine.
    audio.stop()
    motion.end()
    // result and cue are left as they are; the countdown and the volume warning are cleared below.
    running.value = false
    setSoloDeadline(deadline, null)
    setVolumeWarning(volumeWarning, false)
}

internal fun setSoloCue(cue: MutableState<String>, value: String) { cue.value = value }
internal fun setSoloDeadline(deadline: MutableState<Double?>, value: Double?) { deadline.value = value }
internal fun setSoloResult(result: MutableState<ReactionResult?>, value: ReactionResult?) { result.value = value }
internal fun setSoloError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun setVolumeWarning(volumeWarning: MutableState<Boolean>, value: Boolean) { volumeWarning.value = value }
internal fun setConfirmCue(confirmCue: MutableState<Boolean>, value: Boolean) { confirmCue.value = value }
internal fun setStages(stages: MutableState<List<StageDelay>>, value: List<StageDelay>) { stages.value = value }
internal fun getStages(stages: MutableState<List<StageDelay>>): List<StageDelay> = stages.value
