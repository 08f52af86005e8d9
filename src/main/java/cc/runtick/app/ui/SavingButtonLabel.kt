/*
 * Picks one of two fixed label texts from saving.value; as a RowScope extension it can only be
 * called inside a row's content.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SavingButtonLabel(saving: MutableState<Boolean>) {
    RTButtonText(
        if (saving.value) "正在保存…" else "保存设置",
    )
}
