/*
 * Renders the static about screen as a composable function object: an app description, how
 * reaction time is measured and its limits, notes on data and permissions, a version line, and a
 * text button that opens the website through the injected UriHandler.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.sp
import cc.runtick.app.BuildConfig

class AboutViewContent internal constructor(
    private val uri: UriHandler,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Text("双端短跑计时、单人原声发令、起跑反应检测与训练成绩管理。", color = RT.ink)
        Text("反应时如何测量", color = RT.ink)
        Text("枪声前可以移动手机；仅在枪声后使用加速度计、陀螺仪与本机音频时钟计算枪声到检测到手机移动的时间差。", color = RT.ink)
        // The under-100 ms false-start rule appears here only as displayed text; nothing in this
        // class computes or checks it.
        Text("小于 100 ms 标注抢跑；这是设备运动检测估算，受安装方式、采样率、扬声器振动及系统音频延迟影响，不能替代专业起跑器或用于正式比赛判罚。", color = RT.muted)
        Text("数据与权限", color = RT.ink)
        Text("运动采样仅在本机处理，服务器只保存时间差、检测状态及发令设置。未检测到移动不会记作零。单人模式不需要另一台手机；联网登录后同步记录。", color = RT.muted)
        Text("版本 ${BuildConfig.VERSION_NAME}", color = RT.muted, fontSize = 12.sp)
        TextButton({ uri.openUri("https://sprint-app.example") }) { Text("官网") }
    }
}
