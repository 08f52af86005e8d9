/*
 * The starter settings screen: loads the user's saved stages, edits them in StageSettings and saves
 * them with PUT /api/auth/starter-settings, showing the saving label, the saved text and server
 * errors. Also the load function and the small state getters and setters the settings files share.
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
import androidx.compose.ui.unit.sp
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.StarterSettingsResponse
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds the stages, loading, saving, saved and error state of the settings screen. The same
 * holders go to runUserStarterSettingsLoad on entry, to UserStarterSettingsViewContent for
 * editing, and to UserStarterSettingsViewSave when the button is pressed. loading starts true and
 * stages starts empty, so saving is impossible until stages arrive. userStarterSettingsViewLoad
 * keeps only the starterSettings list from the response and turns a failure into the error text.
 */
@Composable
fun UserStarterSettingsView(api: APIClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val stages = remember { mutableStateOf(emptyList<StageDelay>()) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { runUserStarterSettingsLoad(api, error, stages, loading) }
    BackHandler(onBack = onBack)
    RTPage {
        RTHero("我的", "起跑设置", subtitle = "发令各段的等待秒数与反应时检测。")
        RTCard { UserStarterSettingsViewContent(stages, loading, saving)() }
        // Only three valid stages can be saved (nothing before the load has succeeded).
        val savable = userStarterStages(stages).let { it.size == 3 && it.all(StageDelay::valid) }
        // The save runs in the screen's coroutine scope, which is cancelled when the screen leaves
        // composition. The button is off while loading or saving, and unless all three stages are
        // valid.
        RTButton(
            { scope.launch { UserStarterSettingsViewSave(api, saving, saved, error, stages)(this) } },
            enabled = savable && !userStarterLoading(loading) && !userStarterSaving(saving),
            secondary = false,
        ) { SavingButtonLabel(saving) }
        if (saved.value) Text("已保存", color = RT.deep, fontSize = 13.sp)
        // An empty message is hidden just as null is.
        error.value?.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        TextButton(onBack) { Text("返回") }
    }
}

/** Reads the saved stages into stages; a failure shows its message. */
internal suspend fun userStarterSettingsViewLoad(
    api: APIClient,
    error: MutableState<String?>,
    stages: MutableState<List<StageDelay>>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    try {
        // Only the starterSettings part of the decoded response is stored. An exception from the
        // request or from decoding goes to the catches below.
        setUserStarterStages(stages, api.request("/api/auth/starter-settings") { element ->
            appJson.decodeFromJsonElement(StarterSettingsResponse.serializer(), element).starterSettings
        })
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so a cancelled load is not reported as 读取失败.
        throw exception
    } catch (exception: Exception) {
        setUserStarterError(error, exception.message ?: "读取失败")
    } finally {
        // Cleared in every case, so the save button can enable once valid stages are held.
        loading.value = false
    }
}

internal fun userStarterStages(stages: MutableState<List<StageDelay>>): List<StageDelay> = stages.value
internal fun userStarterLoading(loading: MutableState<Boolean>): Boolean = loading.value
internal fun userStarterSaving(saving: MutableState<Boolean>): Boolean = saving.value
internal fun setUserStarterStages(stages: MutableState<List<StageDelay>>, value: List<StageDelay>) { stages.value = value }
internal fun setUserStarterSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
internal fun setUserStarterSaved(saved: MutableState<Boolean>, value: Boolean) { saved.value = value }
internal fun setUserStarterError(error: MutableState<String?>, value: String?) { error.value = value }
