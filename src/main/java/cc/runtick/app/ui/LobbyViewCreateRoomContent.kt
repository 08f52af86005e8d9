/*
 * Renders the lobby's create-room card, with an icon, a title and an invitation line stacked and
 * centred, followed by a button that starts room creation on the supplied coroutine scope. Both
 * enabling flags are read as State, so any change to lobbyReady or loading recomposes the button
 * with its new enabled value.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scope, model and both flags are passed in by the caller, so cancelling scope also cancels
 * any launch started from the button.
 */
internal class LobbyViewCreateRoomContent(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val lobbyReady: State<Boolean>,
    private val loading: State<Boolean>,
) {
    /**
     * A click launches a coroutine on scope that runs model.enter through model.perform, so the
     * work never runs inside the click handler itself.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.AddCircle, contentDescription = null, tint = RT.deep, modifier = Modifier.size(32.dp))
            Text("创建房间", color = RT.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("邀请另一台手机加入，开始这一组训练。", color = RT.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        // Only enabled once the lobby is ready and nothing is loading
        RTButton(
            onClick = {
                scope.launch { model.perform { model.enter() } }
            },
            enabled = lobbyReady.value && !loading.value,
            secondary = false,
        ) {
            RTButtonText("创建房间")
        }
    }
}
