/*
 * Lazy-list item showing an RTButton whose click sets the shared showSolo flag to true; this file
 * never sets it back.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SoloButtonItem(
    private val showSolo: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RTButton({ showSolo.value = true }) {
            Text("单人记录")
        }
    }
}
