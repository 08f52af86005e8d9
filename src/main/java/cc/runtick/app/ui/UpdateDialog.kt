/*
 * Shows an update prompt whenever the model's update flow holds a pending update. The pending
 * entry's force flag controls closing: outside taps and a dismiss button call model.dismissUpdate
 * only for non-forced updates. The confirm button opens the download URL in an external viewer.
 */
package cc.runtick.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import cc.runtick.app.core.AppVersionInfo
import cc.runtick.app.services.AppModel

/** 强制更新不可稍后关闭；普通更新可稍后关闭。 */
@Composable
fun RTUpdateDialog(model: AppModel) {
    // collectAsState recomposes on every emission; returning early on null removes the dialog
    // entirely.
    val pending = model.updateFlow.collectAsState().value ?: return
    val context = LocalContext.current
    val info = pending.info
    // A null or blank URL disables the confirm button, so the user cannot start an empty download.
    val canDownload = !info.downloadUrl.isNullOrBlank()
    AlertDialog(
        onDismissRequest = {
            if (!pending.force) model.dismissUpdate()
        },
        confirmButton = {
            TextButton(
                onClick = { openDownload(info, context) },
                enabled = canDownload,
            ) {
                Text(if (pending.force) "立即更新" else "去更新")
            }
        },
        dismissButton = if (!pending.force) {
            {
                TextButton(onClick = { model.dismissUpdate() }) {
                    Text("稍后")
                }
            }
        } else null,
        title = { Text("发现新版本") },
        text = {
            val lines = buildString {
                append("新版本 ${info.versionName} 已发布")
                // Release notes are appended after a blank line only when they are non-blank.
                if (!info.notes.isNullOrBlank()) {
                    append("\n\n${info.notes}")
                }
            }
            Text(lines)
        },
    )
}

private fun openDownload(info: AppVersionInfo, context: Context) {
    val url = info.downloadUrl ?: return
    // runCatching swallows failures such as no activity handling the URL, so the tap then silently
    // does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
