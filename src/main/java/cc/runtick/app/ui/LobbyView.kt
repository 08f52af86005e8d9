/*
 * The lobby: create a room, join one by its four-digit code, and, while the room state could not
 * be confirmed, restore the current room. The model's error text shows below. 单人发令 shows
 * the solo start screen in place of the lobby.
 */
package cc.runtick.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.launch

@Composable
fun LobbyView(model: AppModel) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val loading = model.loadingFlow.collectAsState()
    val lobbyReady = model.lobbyReadyFlow.collectAsState()
    val error = model.errorFlow.collectAsState().value
    val solo = remember { mutableStateOf(false) }
    val user = model.userFlow.collectAsState().value
    if (solo.value && user != null) {
        SoloStartView(model.api!!, user) { solo.value = false }
        return
    }
    RTPage {
        RTBrand(Modifier.rtEntrance(0))
        RTHero("大厅", "开始一组训练", Modifier.rtEntrance(40), "一台手机发令，一台手机记录终点。")
        RTCard(modifier = Modifier.rtEntrance(80)) { LobbyViewCreateRoomContent(scope, model, lobbyReady, loading)() }
        RTCard(modifier = Modifier.rtEntrance(120)) { LobbyViewRow(code, loading, lobbyReady, scope, model) }
        RTButton({ solo.value = true }, Modifier.rtEntrance(160)) { RTButtonText("单人发令") }
        if (!lobbyReady.value) {
            RTButton({ scope.launch { lobbyViewOpenRoom(model) } }, enabled = !loading.value) { RTButtonText("恢复房间") }
        }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
