/*
 * Shows the help screen: a fixed list of titled steps drawn as numbered rows in a card, then a
 * centered link to the device-check guide. RTHelpContent can stand alone as a page, or
 * RTGlobalHelpSheet can host it in a modal bottom sheet.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each pair is a title and its body text; the list order sets the step number shown.
 */
private val helpSteps = listOf(
    "进入同一房间" to "两台手机分别登录。一人创建房间，另一人输入四位房间号加入；在准备页可切换起点和终点角色。",
    "等待准备完成" to "保持两端在线和 App 在前台，等待自动校时。网络波动时可重新校准时间。",
    "准备发令声音" to "媒体音量调至最大，使用本机扬声器。发令使用媒体通道，可在铃声静音模式下播放。",
    "开始这一组" to "在「我的—起跑设置」保存等待秒数和反应时检测偏好。任一端点击「开始记录」，仅选择本轮是否播放「各就各位」，秒数读取起点用户的配置，双端进入记录页；起点自动播放发令，终点提前按住触控区，听到枪声起跑。",
    "冲线时松手" to "终点在运动员冲线时松手。触控取消或切换到后台不会记录成绩；同步失败时保留本机计时记录并重试。",
    "保存并继续" to "终点填写距离并保存，成绩归入起点运动员名下。保存后点击「下一组」。PB 表示该距离当前个人最好成绩。",
    "查看历史与退出" to "在「我的」中查看历史成绩，可筛选距离、排序和翻页。记录页的「返回房间」仅关闭全屏记录；「退出房间」才会离开房间，保留登录和成绩；退出登录会清除本机登录状态。",
)

@Composable
fun RTHelpContent(onGuide: () -> Unit, modifier: Modifier = Modifier) {
    RTPage(modifier) {
        RTBrand(compact = false)
        RTHero("使用帮助", "RunTick 使用说明", subtitle = "从准备到冲线，让每一步都清楚。")
        RTCard {
            // Numbers start at 1, so with seven pairs the rows read "1" through "7".
            helpSteps.forEachIndexed { index, (title, body) ->
                RTStepRow("${index + 1}", title, body)
            }
        }
        // The whole row width is tappable, and because padding comes after clickable, the vertical
        // padding is inside the touch area.
        Text(
            text = "检查网络、声音与设备 →",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onGuide)
                .padding(vertical = 10.dp),
            color = RT.deep,
            fontSize = 14.sp,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
        )
        RTBrandFooter()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RTGlobalHelpSheet(onDismiss: () -> Unit, onGuide: () -> Unit = {}) {
    // A swipe or scrim tap calls onDismiss; the sheet stays shown while the caller keeps it in
    // composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = RT.background,
    ) {
        // Opening the guide first closes the sheet.
        RTPage { RTHelpContent(onGuide = { onDismiss(); onGuide() }) }
    }
}
