/*
 * The device check page: the network check card, the sound readiness of the media output (volume,
 * output route, built-in speaker), the motion sensor check, and a button back.
 */
package cc.runtick.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import cc.runtick.app.services.AudioReadiness

@Composable
fun GuideView(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val capabilities = remember { mutableStateOf("检查本机是否具备起跑反应检测所需的传感器。") }
    RTPage {
        TextButton(onBack) { Text("返回") }
        RTHero("设备检查", "训练前检查", subtitle = "确认网络、声音和传感器都已就绪。")
        NetworkPreparationCard()
        RTCard("发令声音") {
            val volume = AudioReadiness.volumePercent(context)
            Text("媒体音量：$volume%", color = if (volume < 100) RT.ink else RT.deep, fontSize = 14.sp)
            Text("输出设备：${AudioReadiness.outputRouteName(context) ?: "未检测到输出设备"}", color = RT.ink, fontSize = 14.sp)
            Text(
                if (AudioReadiness.isBuiltInSpeakerOnly(context)) "正在使用本机扬声器。" else "请断开耳机和蓝牙音频，使用本机扬声器发令。",
                color = RT.muted,
                fontSize = 13.sp,
            )
        }
        RTCard("运动传感器") { GuideViewSensorContent(context, capabilities)() }
        RTButton(onBack, secondary = false) { with(GuideViewButtonContent("完成检查")) { invoke() } }
    }
}
