/*
 * Disposal handle for a keep-screen-on effect, holding the view and its earlier flag value.
 */
package cc.runtick.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/**
 * 离开页面时恢复进入前的屏幕常亮状态，而非强制关闭。
 */
class SoloStartKeepScreenOn(
    private val view: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
