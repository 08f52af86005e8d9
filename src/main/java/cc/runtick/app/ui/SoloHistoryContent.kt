/*
 * Renders the solo reaction history with a load-more and a refresh button. The records, loading
 * flag and error are MutableState objects owned by the caller, so when loadSoloHistory writes to
 * them, this view recomposes. Both buttons launch their loads on the supplied scope and are
 * disabled while the loading flag is true.
 */
package cc.runtick.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import cc.runtick.app.core.SoloRecords
import cc.runtick.app.core.reactionText
import cc.runtick.app.network.APIClient
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SoloHistoryContent internal constructor(
    private val scope: CoroutineScope,
    private val api: APIClient,
    private val history: MutableState<SoloRecords>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // An empty list shows only a placeholder, and the code still falls through to the refresh
        // button, so the user can retry.
        if (currentRecords(history).records.isEmpty()) Text("暂无记录", color = RT.muted)
        currentRecords(history).records.forEach { record ->
            if (record.reactionStatus == "false_start") RTChip("抢跑", danger = true)
            Text(reactionText(record.reactionMs, record.reactionStatus), color = RT.ink)
            // createdAt is converted with toLong and passed to Date as epoch milliseconds;
            // toString formats it in the device's default time zone.
            Text(Date(record.createdAt.toLong()).toString(), color = RT.muted, fontSize = 12.sp)
        }
        if (currentRecords(history).hasMore) {
            // Keying remember on scope and api keeps one lambda across recompositions and rebuilds
            // it only when either changes. This call passes reset = false, while the refresh below
            // uses loadSoloHistory's default.
            val loadMore: () -> Unit = remember(scope, api) { {
                scope.launch { loadSoloHistory(api, loading, history, error, reset = false) }
            } }
            RTButton(loadMore, enabled = !isLoading(loading)) { Text("更多") }
        }
        val reload: () -> Unit = remember(scope, api) { {
            scope.launch { loadSoloHistory(api, loading, history, error) }
        } }
        RTButton(reload, enabled = !isLoading(loading)) { Text("刷新") }
    }
}
