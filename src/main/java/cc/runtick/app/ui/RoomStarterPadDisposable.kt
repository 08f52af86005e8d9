/*
 * Ends a Compose disposable effect by unhooking the given lifecycle observer, then interrupting
 * the room model.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cc.runtick.app.services.RoomModel

/**
 * Disposal for the starter pad's effect: detaches the lifecycle observer and
 * interrupts the [RoomModel].
 */
class RoomStarterPadDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: RoomModel,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Removed first, so no lifecycle events reach the observer during or after the interrupt.
        lifecycle.lifecycle.removeObserver(observer)
        model.interrupt()
    }
}
