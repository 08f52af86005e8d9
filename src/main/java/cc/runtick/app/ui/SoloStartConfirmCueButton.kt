/*
 * Renders a text button whose click closes the confirmation cue, marks the first stage delay as
 * ready and then starts the run, passing every shared state holder to start. The click handler is
 * cached in the composition and rebuilt only when one of its tracked inputs changes, so
 * recompositions normally reuse the same callback.
 */
package cc.runtick.app.ui

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.ReactionMotion
import cc.runtick.app.services.StarterAudio

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class `SoloStartConfirmCueButton`(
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        // When the change flags carry 0b10 in their low two bits and the composer is skipping, the
        // whole group is skipped: the button stays as last drawn and no trace event is opened.
        if (((`$changed` and 0b0011) == 0b0010) && `$composer`.skipping) {
            `$composer`.skipToGroupEnd();
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1159510655, `$changed`, -1, "cc.runtick.app.ui.SoloStartView.<anonymous> (Training.kt:131)")
        }
        `$composer`.startReplaceGroup(-246543206);
        // A new callback is built if any of these seven inputs differs from the last composition.
        // The remaining state holders are not compared, so the cached callback keeps the ones it
        // captured when it was built.
        val invalid =
            ((((((`$composer`.changed(stages)) or (`$composer`.changedInstance(context))) or (`$composer`.changedInstance(scope))) or (`$composer`.changedInstance(motion))) or (`$composer`.changedInstance(audio))) or (`$composer`.changed(user))) or (`$composer`.changedInstance(api));
        var remembered = `$composer`.rememberedValue();
        if (((invalid) || (remembered === Composer.Empty))) {
                // Order matters here. The confirmation flag is cleared and the stage list is
                // replaced before start runs, so start reads a list whose first entry has isReady
                // set. An empty stage list makes list[0] throw at this point.
                val callback = {
                            setConfirmCue(confirmCue, false)
                            // 将第一个阶段标记后再开始
                            setStages(stages, getStages(stages).toMutableList().also {
                                        list ->
                                        list[0] = list[0].copy(isReady = true)
                                    })
                            start(context, scope, running, stages, volumeWarning, result, error, cue, generation, motion, audio, deadline, api, user, task)
                            Unit
            }
            `$composer`.updateRememberedValue(callback);
            remembered = callback;
        }
        val onClick = (remembered as Function0<Unit>);
        `$composer`.endReplaceGroup();
        // The button label comes from a shared singleton lambda, so onClick is the only part that
        // varies between compositions.
        TextButton(onClick = onClick, content = `ComposableSingletons$TrainingKt`.INSTANCE.`getLambda_5$app_release`());
        if (isTraceInProgress()) {
            traceEventEnd();
        }
    }
}
