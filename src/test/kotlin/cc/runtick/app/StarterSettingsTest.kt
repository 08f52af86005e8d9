package cc.runtick.app

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.StarterSettingsResponse
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient
import cc.runtick.app.ui.StageSettings
import cc.runtick.app.ui.UserStarterSettingsView
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StarterSettingsTest {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The profile screen's 起跑设置, shown on its own with a signed-in client. */
    @Test
    fun editsAndSavesTheStages() {
        val phone = Phone()
        val api = APIClient(StandIn.url)
        val login = buildJsonObject { put("userId", phone.loginId); put("password", "secret") }
        runBlocking { api.request("/api/auth/login", "POST", login) {} }
        rule.activity.setContent { UserStarterSettingsView(api) {} }
        rule.waitFor("鸣枪前")
        rule.onAllNodes(isToggleable())[0].performClick() // stage 0 random
        rule.onAllNodes(hasText("+"))[1].performClick() // its highest wait
        rule.onAllNodes(isToggleable())[1].performClick() // reaction detection
        rule.click("保存设置")
        rule.waitFor("已保存")
        val saved = appJson.decodeFromJsonElement(StarterSettingsResponse.serializer(), phone.call("GET", "/api/auth/starter-settings"))
        assertEquals(StageDelay(random = true, min = 5.0, max = 6.0, reactionEnabled = true), saved.starterSettings[0])

        runBlocking { api.request("/api/auth/logout", "POST") {} }
        rule.click("保存设置")
        rule.waitFor("登录状态已过期，请重新登录。")
    }

    @Test
    fun stageEditsStayValidAndLeaveTheGivenStagesAlone() {
        val given = listOf(StageDelay(true, 5.0, 5.0), StageDelay(false, 0.0, 0.0), StageDelay(false, 0.0, 0.0))
        var edited = given
        rule.activity.setContent { Column { StageSettings(given, false, true) { edited = it } } }
        rule.waitFor("最长 5 秒")
        rule.onAllNodes(hasText("+"))[0].performClick() // stage 0's lowest wait past its highest
        assertEquals(StageDelay(true, 6.0, 6.0), edited[0])
        assertEquals(StageDelay(true, 5.0, 5.0), given[0])
    }
}
