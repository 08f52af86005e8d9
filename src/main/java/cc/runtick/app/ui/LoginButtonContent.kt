/*
 * Picks the login button's label from loading, showing the in-progress text while it is true;
 * reading loading.value recomposes the label when it changes.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// 按钮内容：登录中显示「登录中…」，否则文字「登录」
@Composable
internal fun RowScope.LoginButtonContent(loading: State<Boolean>) {
            RTButtonText(
                if (loading.value) {
                    "登录中…"
                } else {
                    "登录"
                },
            )
}
