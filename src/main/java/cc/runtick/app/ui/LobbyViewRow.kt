/*
 * Draws the join-room row: a heading, a code input and a button. Both typing and pressing launch
 * entry through enterRoom on the given scope. The input handler keeps code at four digits or
 * fewer. The same three conditions gate both auto-join and the button: exactly four digits, lobby
 * ready, and not loading.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.services.AppModel

import kotlinx.coroutines.CoroutineScope

// 加入房间：4 位数字房号输入，输满 4 位且大厅就绪、未在加载时自动进入房间。
@Composable
internal fun LobbyViewRow(
    code: MutableState<String>,
    loading: State<Boolean>,
    lobbyReady: State<Boolean>,
    scope: CoroutineScope,
    model: AppModel,
) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.GridView, contentDescription = null, tint = RT.deep)
                Text("加入房间", color = RT.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            RTCodeInput(
                code.value,
                onValueChange = {
                    code.value = it.filter(Char::isDigit).take(4)
                    if (code.value.length == 4 && !loading.value && lobbyReady.value) {
                        scope.enterRoom(model, code.value)
                    }
                },
            )
            // Mirrors the auto-join condition, so the button is enabled only when typing four
            // digits would have joined.
            val canJoin = code.value.length == 4 && lobbyReady.value && !loading.value
            RTButton(
                onClick = {
                    scope.enterRoom(model, code.value)
                },
                enabled = canJoin,
                wide = false,
            ) { RTButtonText("进入房间") }
}
