/*
 * Shows a card that explains the app's network needs and reports the result of a reachability
 * check. The check runs on first composition and again whenever the button bumps `retry`, which
 * keys the effect. While a check runs, `checking` replaces the status line with a progress text
 * and disables the button, so the UI cannot start overlapping checks. The checked URL can be
 * pointed elsewhere at run time through the JVM system property runtick.networkCheckUrl; without
 * it the given URL is used.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Composable
fun NetworkPreparationCard() {
    var retry by remember { mutableIntStateOf(0) }
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // The client is remembered so recompositions reuse one instance; the 6-second call timeout
    // surfaces as an exception and shows the failure message.
    val client = remember {
        OkHttpClient.Builder()
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }
    // A new `retry` value cancels any running check and starts a fresh one.
    LaunchedEffect(retry) {
        checking = true
        status = try {
            // The blocking `execute` runs off the main thread, and `use` closes the response. Only
            // a 2xx status counts as reachable.
            val reachable = withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(System.getProperty("runtick.networkCheckUrl") ?: "https://www.apple.com/library/test/success.html").build())
                    .execute()
                    .use { it.isSuccessful }
            }
            if (reachable) "已连接 Apple 网站；训练时仍需正常访问 PaceLoop 服务。" else "暂时无法完成网络检测，请确认网络后重试。"
        } catch (e: CancellationException) {
            // Cancellation is passed on instead of being reported as a failed check.
            throw e
        } catch (e: Exception) {
            "暂时无法完成网络检测，请确认网络后重试。"
        } finally {
            // This runs on success, failure and cancellation alike, so the button is never left
            // disabled.
            checking = false
        }
    }
    RTCard("网络访问") {
        Text(
            "PaceLoop 需要联网完成登录、双端协同、时间校准和成绩保存。请允许本应用使用无线局域网与移动网络。Android 通常不会弹出单独的网络授权框，可在系统设置中检查网络限制。",
            color = RT.muted,
            fontSize = 13.sp
        )
        Text(
            if (checking) "正在检测网络…" else status,
            color = RT.muted,
            fontSize = 12.sp
        )
        RTButton(onClick = { retry += 1 }, enabled = !checking) { Text("重新检测") }
    }
}
