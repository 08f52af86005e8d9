/*
 * Drives the app under Robolectric and checks login errors, joining a room, restoring a saved
 * session, the lobby's restore action and the update dialog. The classes that launch MainActivity
 * order their rules the same way. StandIn.rule comes first so the server is up before the activity
 * starts, then the activity rule, then RealTime, which takes that rule. RestoreTest puts a rule
 * before the activity that signs in through APIClient, so the app finds a remembered session at
 * launch. LobbyAndUpdateTest renders single composables, and its update test feeds queued
 * MockWebServer replies to restore and then to each update check.
 */
package cc.runtick.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cc.runtick.app.core.User
import cc.runtick.app.core.decodeUser
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.AppModel
import cc.runtick.app.services.MemoryPendingStore
import cc.runtick.app.ui.LobbyView
import cc.runtick.app.ui.RTUpdateDialog
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    @Test
    fun loginShowsTheModelsErrors() {
        // Clicks only once an enabled node with this text exists, so the first click is not made
        // while the button is still disabled.
        rule.idleUntil { rule.onAllNodes(hasText("登录") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.click("登录")
        // With both fields empty, the model's own prompt for an ID and password must appear.
        rule.waitFor("请输入用户 ID 和密码")
        val loginId = newLoginId()
        // The error expected below says the ID is already registered, so this call must take the
        // fresh ID with a password other than the one typed next.
        Phone(loginId, "right")
        rule.type("自定义 ID，全局唯一", loginId)
        rule.type("请输入密码", "wrong")
        rule.click("登录")
        rule.waitFor("密码错误：该用户 ID 已被注册，请检查密码。")
        // A failed login must keep the app off the lobby.
        assertFalse(rule.shows("加入房间"))
    }

    @Test
    fun joinsARoomByTypingItsCode() {
        rule.login()
        // The test relies on no room having code 0000, so the not-found message appears.
        rule.type("4 位房间号", "0000")
        rule.waitFor("房间不存在，请检查房间号。")
        val phone = Phone()
        val code = phone.call("POST", "/api/rooms")["room"]!!.jsonObject["code"]!!.jsonPrimitive.content
        // Finds the field by its editable action and the 0000 it still shows, then replaces that
        // text with the real code.
        rule.onNode(hasSetTextAction() and hasText("0000")).performTextReplacement(code)
        rule.waitFor("房间 $code")
        // Two members are expected: the Phone that created the room and the app that joined it.
        assertEquals(2, phone.call("POST", "/api/rooms/$code/state")["members"]!!.jsonArray.size)
    }
}

/** Starts signed in: an earlier run of the app left its session (cookie + user) on the device. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    private val loginId = newLoginId()

    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val earlierRun = object : ExternalResource() {
        // This rule runs before the activity rule at order 2, so login and remember finish before
        // MainActivity starts. runBlocking is needed because both calls suspend.
        override fun before() = runBlocking {
            val api = APIClient(StandIn.url, ApplicationProvider.getApplicationContext())
            api.remember(api.request("/api/auth/login", "POST", buildJsonObject { put("userId", loginId); put("password", "secret") }) { decodeUser(it) })
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 3)
    val clock = RealTime(rule)

    @Test
    fun restoresTheSavedSession() {
        rule.waitFor("加入房间")
        // Waits further, until the create action shows and the restore action is gone.
        rule.idleUntil { rule.shows("创建房间") && !rule.shows("恢复房间") }
        assertFalse(rule.shows("登录"))
    }
}

@RunWith(RobolectricTestRunner::class)
class LobbyAndUpdateTest {
    @get:Rule(order = 0)
    val activity = bareActivity()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun restoreRoomMakesTheLobbyReady() {
        // This class has no StandIn.rule, so the test that needs the server starts it here.
        StandIn.ensureRunning()
        val model = AppModel(context, MemoryPendingStore(), APIClient(StandIn.url, context))
        // Sets the user directly instead of logging in, so LobbyView renders as signed in.
        model.user = User(1, "ann")
        rule.setContent { LobbyView(model) }
        rule.onNodeWithText("恢复房间").performClick()
        // The click must set lobbyReady, and the restore button must then vanish.
        rule.waitUntil { model.lobbyReady }
        rule.onNodeWithText("恢复房间").assertDoesNotExist()
    }

    @Test
    fun newerVersionsShowTheUpdateDialog() {
        val server = MockWebServer()
        val model = AppModel(context, MemoryPendingStore(), APIClient(server.url("/").toString(), context))
        rule.setContent { RTUpdateDialog(model) }
        // as at launch: the session is restored (here: none), then the update check runs
        server.enqueue(MockResponse().setResponseCode(401))
        runBlocking { model.restore() }
        fun check(version: String) {
            server.enqueue(MockResponse().setBody("""{"ok":true,"data":{"platform":"android","versionName":"2.0","versionCode":11,$version}}"""))
            // Clears the stored update state before each check, so the dismissal made after the
            // first check does not carry into the second.
            context.getSharedPreferences("runtick.update", 0).edit().clear().commit()
            runBlocking { model.checkAppUpdate() }
        }
        // minVersionCode 1 gives an optional update that the later button dismisses.
        // minVersionCode 11 gives a forced one without that button. Both hold only if the
        // installed code is at least 1 and below 11.
        check(""""minVersionCode":1""")
        rule.onNodeWithText("发现新版本").assertExists()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("发现新版本").assertDoesNotExist()
        check(""""minVersionCode":11""")
        rule.onNodeWithText("立即更新").assertExists()
        rule.onNodeWithText("稍后").assertDoesNotExist()
        assertTrue(model.update!!.force)
        assertEquals("2.0", model.update!!.info.versionName)
        server.shutdown()
    }
}
