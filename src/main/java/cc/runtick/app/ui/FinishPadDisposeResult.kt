/*
 * Cleanup returned from a disposable effect: it detaches the lifecycle observer from its owner and
 * calls cancelPress on the model when the effect leaves composition.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cc.runtick.app.services.RoomModel

internal class FinishPadDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: RoomModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        model.cancelPress()
    }
}
