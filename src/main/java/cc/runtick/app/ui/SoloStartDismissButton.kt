/*
 * Renders the acknowledge button for the solo-start volume warning; tapping it clears the
 * caller-owned flag through setVolumeWarning.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SoloStartDismissButton internal constructor(
    private val volumeWarning: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // With no keys, remember builds this lambda once and keeps the volumeWarning state
        // captured at first composition.
        val dismiss = remember { { setVolumeWarning(volumeWarning, false) } }
        TextButton(dismiss) { Text("知道了") }
    }
}
