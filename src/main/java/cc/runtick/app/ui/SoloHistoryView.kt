/*
 * The solo reaction records page: SoloHistoryContent in a card, the load error and a way back. The
 * first page loads on entry. loadSoloHistory fetches one page of /api/starts into the shared
 * holders, replacing the list on reset and appending to it otherwise.
 */
package cc.runtick.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cc.runtick.app.core.SoloRecords
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient
import java.util.concurrent.CancellationException

/**
 * Owns the holders for the records, the loading flag and the error. loadSoloHistory fills them on
 * entry, and again if api changes, because LaunchedEffect restarts on a new key.
 * SoloHistoryContent gets the same holders along with the screen's coroutine scope.
 */
@Composable
fun SoloHistoryView(api: APIClient, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val history = remember { mutableStateOf(SoloRecords()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(api) { loadSoloHistory(api, loading, history, error) }
    RTPage {
        TextButton(onClick = onBack) { Text("返回") }
        RTCard("单人记录") { SoloHistoryContent(scope, api, history, loading, error)() }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

internal suspend fun loadSoloHistory(
    api: APIClient,
    loading: MutableState<Boolean>,
    history: MutableState<SoloRecords>,
    error: MutableState<String?>,
    reset: Boolean = true,
) {
    // Appending starts after the records already held: with 40 loaded, the next request uses
    // offset=40&limit=20.
    val offset = if (reset) 0 else history.value.records.size
    loading.value = true
    // The previous message is cleared before the request, so only this load's failure can show.
    error.value = null
    try {
        val page = api.request("/api/starts?offset=$offset&limit=20") { appJson.decodeFromJsonElement(SoloRecords.serializer(), it) }
        // When appending, every SoloRecords field other than records comes from the newest page.
        // records is the old list followed by the new page's list.
        history.value = if (reset) page else page.copy(records = history.value.records + page.records)
    } catch (exception: CancellationException) {
        // Cancellation, as when the effect is cancelled on leaving the screen, is rethrown rather
        // than turned into an error message.
        throw exception
    } catch (exception: Exception) {
        // A failed load leaves history untouched and only sets the text shown below the card.
        error.value = exception.message ?: "加载记录失败"
    } finally {
        // Runs on success, failure and cancellation alike, so the loading flag is never left set.
        loading.value = false
    }
}

internal fun currentRecords(history: MutableState<SoloRecords>): SoloRecords = history.value

internal fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value
