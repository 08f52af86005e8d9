/*
 * Runs one solo start attempt: it readies motion detection, plays the staged audio start through
 * StarterAudio, then arms motion at the fire time. When a reaction arrives, it writes the reaction
 * to UI state and sends it to the server through handleResult. Every UI write first checks that
 * generation still equals token, so an attempt that has been replaced or stopped leaves the state
 * alone. Cancellation ends the attempt quietly; any other failure shows an error
 * and stops the session.
 */
package cc.runtick.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.ReactionMotion
import cc.runtick.app.services.StarterAudio
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

class SoloStartViewStart(
    private val motion: ReactionMotion,
    private val saved: List<StageDelay>,
    private val token: UUID,
    private val audio: StarterAudio,
    private val generation: MutableState<UUID>,
    private val cue: MutableState<String>,
    private val deadline: MutableState<Double?>,
    private val context: Context,
    private val api: APIClient,
    private val user: User,
    private val id: String,
    private val scope: CoroutineScope,
    private val result: MutableState<ReactionResult?>,
    private val error: MutableState<String?>,
    private val task: MutableState<Job?>,
    private val running: MutableState<Boolean>,
    private val volumeWarning: MutableState<Boolean>,
) {
    /** Solo start: prepare motion detection, fire the start signal, sync the reaction result on GUN. */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            try {
                // Uses the first stage's reactionEnabled flag. Any failure here other than
                // cancellation, including an empty saved list, only stops motion, and the start
                // carries on without it.
                motion.prepare(saved[0].reactionEnabled)
            } catch (error: CancellationException) {
                // Rethrown so the general catch below does not swallow cancellation; the outer
                // handler then returns without touching state.
                throw error
            } catch (error: Exception) {
                motion.stop()
            }
            // Throws CancellationException if the scope was cancelled during prepare, which leads
            // to the silent outer return.
            coroutineScope.ensureActive()
            // A newer start or a stop has replaced generation, so no sound is played for this
            // stale attempt.
            if (generation.value != token) return
            // The cue and deadline callbacks run while the stages play out, so each one checks the
            // token again at the moment it is called.
            val fired = audio.fire(
                MonotonicClock.now(),
                saved,
                { cueText -> if (generation.value == token) setSoloCue(cue, cueText) },
                { stageDeadline -> if (generation.value == token) setSoloDeadline(deadline, stageDeadline) },
            )
            // Only the first element of the returned pair is used; it is the time reactions are
            // measured from and the firedAt value that is sent.
            val firedAt = fired.first
            if (generation.value != token) return
            // The reaction goes through the one solo result callback, which writes the UI state
            // only for the current attempt and queues and posts the record in every case.
            val handler = StartResultHandler(generation, token, context, api, user, id, scope, result, error, firedAt, saved, cue)
            motion.gun(firedAt) { reaction -> handler(reaction) }
        } catch (error: CancellationException) {
            return
        } catch (exception: Exception) {
            // Only the current attempt reports the failure and tears down the audio, motion and
            // running state.
            if (generation.value == token) {
                setSoloError(error, "发令未完成，请检查声音输出后重试。")
                stopSolo(audio, motion, generation, task, running, deadline, volumeWarning)
            }
        }
    }
}
