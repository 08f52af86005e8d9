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

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    @Test
    fun editsAndSavesTheStages() {
        val loginId = rule.login()
        rule.click("Profile")
        rule.click("起跑设置")
        rule.waitFor("鸣枪前")
        rule.onAllNodes(isToggleable())[0].performClick() // stage 0 random
        // Gives the toggle time to recompose before the + buttons are looked up by index.
        rule.idleFor(100)
        rule.onAllNodes(hasText("+"))[1].performClick() // its highest wait
        rule.idleFor(100)
        rule.onAllNodes(isToggleable())[1].performClick() // reaction detection
        rule.click("保存设置")
        rule.waitFor("已保存")
        val saved = appJson.decodeFromJsonElement(StarterSettingsResponse.serializer(), Phone(loginId).call("GET", "/api/auth/starter-settings"))
        // The expected values mean stage 0 started at 5 s and one press of its highest + added 1
        // s.
        assertEquals(StageDelay(random = true, min = 5.0, max = 6.0, reactionEnabled = true), saved.starterSettings[0])
    }

    @Test
    fun serverErrorsShow() {
        // The client is built without a context, and the test expects the server to refuse it as
        // signed out.
        rule.activity.setContent { UserStarterSettingsView(APIClient(StandIn.url)) {} }
        rule.waitFor("登录状态已过期，请重新登录。")
    }

    @Test
    fun stageEditsStayValidAndLeaveTheGivenStagesAlone() {
        val given = listOf(StageDelay(true, 5.0, 5.0), StageDelay(false, 0.0, 0.0), StageDelay(false, 0.0, 0.0))
        var edited = given
        rule.activity.setContent { Column { StageSettings(given, false, true) { edited = it } } }
        rule.waitFor("最长 5 秒")
        rule.onAllNodes(hasText("+"))[0].performClick() // stage 0's lowest wait past its highest
        // Raising the lowest wait from 5 to 6 also pulls the highest up to 6, so min never ends
        // above max.
        assertEquals(StageDelay(true, 6.0, 6.0), edited[0])
        // given is unchanged, so the edit produced a new list rather than changing the one passed
        // in.
        assertEquals(StageDelay(true, 5.0, 5.0), given[0])
    }
}
