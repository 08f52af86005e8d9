/*
 * Fills a button's RowScope content with continueTitle shown as button text, nothing else.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class GuideViewButtonContent(
    private val continueTitle: String,
) {
    @Composable
    fun RowScope.invoke() {
        RTButtonText(continueTitle)
    }
}
