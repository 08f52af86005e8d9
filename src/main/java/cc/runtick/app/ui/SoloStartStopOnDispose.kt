/*
 * Cleanup handle for the solo start screen's effect. On dispose it calls stopSolo with the audio
 * and motion services and the shared run state (generation, task, running, deadline, volume
 * warning). Only after that does it unregister the lifecycle observer from the owner's lifecycle,
 * so the observer is removed only once stopSolo has returned.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cc.runtick.app.services.ReactionMotion
import cc.runtick.app.services.StarterAudio

import java.util.UUID

import kotlinx.coroutines.Job

class SoloStartStopOnDispose(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val audio: StarterAudio,
    private val motion: ReactionMotion,
    private val generation: MutableState<UUID>,
    private val task: MutableState<Job?>,
    private val running: MutableState<Boolean>,
    private val deadline: MutableState<Double?>,
    private val volumeWarning: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        stopSolo(audio, motion, generation, task, running, deadline, volumeWarning)
        lifecycle.lifecycle.removeObserver(observer)
    }
}
