/*
 * Renders a text button whose click closes the confirmation cue, marks whether the first stage
 * (各就各位) plays this time and then starts the run, passing every shared state holder to start.
 * The click handler is cached in the composition and rebuilt only when one of its tracked inputs
 * changes, so recompositions normally reuse the same callback.
 */
package cc.runtick.app.ui

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.ReactionMotion
import cc.runtick.app.services.StarterAudio

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SoloStartConfirmCueButton(
    private val stages: MutableState<List<StageDelay>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val motion: ReactionMotion,
    private val audio: StarterAudio,
    private val user: User,
    private val api: APIClient,
    private val confirmCue: MutableState<Boolean>,
    private val running: MutableState<Boolean>,
    private val volumeWarning: MutableState<Boolean>,
    private val result: MutableState<ReactionResult?>,
    private val error: MutableState<String?>,
    private val cue: MutableState<String>,
    private val generation: MutableState<UUID>,
    private val deadline: MutableState<Double?>,
    private val task: MutableState<Job?>,
    /** Whether this button plays the first stage (播放) or skips it (跳过). */
    private val play: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A new callback is built if any of these seven inputs differs from the last composition.
        // The remaining state holders are not compared, so the cached callback keeps the ones it
        // captured when it was built.
        val onClick = remember(stages, context, scope, motion, audio, user, api) {
            {
                // Order matters here. The confirmation flag is cleared and the stage list is
                // replaced before start runs, so start reads a list whose first entry has enabled
                // set. An empty stage list makes list[0] throw at this point.
                setConfirmCue(confirmCue, false)
                // 将第一个阶段标记后再开始
                setStages(stages, getStages(stages).toMutableList().also { list ->
                    list[0] = list[0].copy(enabled = play)
                })
                start(context, scope, running, stages, volumeWarning, result, error, cue, generation, motion, audio, deadline, api, user, task)
            }
        }
        TextButton(onClick = onClick) { Text(if (play) "播放" else "跳过") }
    }
}
