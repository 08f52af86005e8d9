/*
 * Lazy-list item that shows a text button which calls the supplied onBack callback when tapped.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class BackButtonItem(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        TextButton(onClick = onBack) {
            Text("返回")
        }
    }
}
