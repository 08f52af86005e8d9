/*
 * Suspend entry point that passes the API client and the error, stages and loading states
 * unchanged to userStarterSettingsViewLoad, so it must run in a coroutine.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableState
import cc.runtick.app.core.StageDelay
import cc.runtick.app.network.APIClient

internal suspend fun runUserStarterSettingsLoad(
    api: APIClient,
    error: MutableState<String?>,
    stages: MutableState<List<StageDelay>>,
    loading: MutableState<Boolean>,
) = userStarterSettingsViewLoad(api, error, stages, loading)
