/*
 * The 我的 tab: the user's avatar (tap to change it) and ID, the notice of training records not yet
 * sent with a button that replays them, entries to the starter settings, the solo records, the
 * device check, the help and the about pages, and sign-out. A chosen entry replaces the page until
 * its back action.
 */
package cc.runtick.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.runtick.app.core.User
import cc.runtick.app.services.AppModel
import kotlinx.coroutines.launch

@Composable
fun ProfileView(model: AppModel, user: User) {
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    val syncNotice by model.syncNoticeFlow.collectAsState()
    val syncing by model.syncingRecordsFlow.collectAsState()
    val back = { page = null }
    val api = model.api ?: return
    when (page) {
        "settings" -> return UserStarterSettingsView(api, back)
        "solo" -> return SoloHistoryView(api, back)
        "guide" -> return GuideView(back)
        "about" -> return AboutView(back)
        "help" -> {
            BackHandler(onBack = back)
            return Column {
                TextButton(back) { Text("返回") }
                RTHelpContent(onGuide = { page = "guide" })
            }
        }
    }
    RTPage {
        RTBrand(Modifier.rtEntrance(0))
        RTCard(modifier = Modifier.rtEntrance(40)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.clickable { picking = true }.semantics { contentDescription = "更换头像" }) { UserAvatar(user.avatar, user.loginId, 64.dp) }
                Column {
                    Text(user.loginId, color = RT.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("ID ${user.id}", color = RT.muted, fontSize = 13.sp)
                }
            }
        }
        RTCard("训练记录", Modifier.rtEntrance(80)) {
            if (syncNotice.isNotEmpty()) Text(syncNotice, color = RT.muted, fontSize = 13.sp)
            RTButton({ model.scheduleSync(showConfirmation = true) }, enabled = !syncing) { RTButtonText("同步训练记录") }
        }
        RTCard(modifier = Modifier.rtEntrance(120)) {
            listOf("settings" to "起跑设置", "solo" to "单人记录", "guide" to "设备检查", "help" to "使用帮助", "about" to "关于").forEach { (id, title) ->
                RTButton({ page = id }) { RTButtonText(title) }
            }
        }
        RTButton({ scope.launch { model.logout() } }, secondary = false) { RTButtonText("退出登录") }
    }
    if (picking) AvatarPicker(model, user) { picking = false }
}
