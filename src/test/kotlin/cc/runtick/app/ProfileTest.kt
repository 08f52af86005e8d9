/*
 * Checks the profile screen and the avatar gallery. ProfileTest signs a new account into
 * MainActivity through openProfile and drives the avatar change, sign-out, queued training sync,
 * and the help and about pages. It checks the results over HTTP through a Phone on the same
 * account, in shared preferences, or in the rendered window. AvatarGalleryTest hosts AvatarPicker
 * alone against a MockWebServer whose responses are queued in the order the model makes its
 * requests.
 */
package cc.runtick.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.AppModel
import cc.runtick.app.services.MemoryPendingStore
import cc.runtick.app.services.TrainingSync
import cc.runtick.app.ui.AvatarPicker
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0)
    val server = StandIn.rule

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule(order = 2)
    val clock = RealTime(rule)

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Logs in with a fresh login id, opens Profile and waits until that id is on screen. It then
     * returns a Phone for the same account to check server state.
     */
    private fun openProfile(): Phone {
        val loginId = rule.login()
        rule.click("Profile")
        rule.waitFor(loginId)
        return Phone(loginId)
    }

    /** Whether the activity's window draws a pixel of colour argb (needs GraphicsMode NATIVE). */
    private fun drawsColour(argb: Int): Boolean {
        val shot = rule.activity.window.decorView.drawToBitmap()
        // Copies every pixel of the decor view's bitmap into one width × height array and looks
        // for an exact ARGB match. A blended edge or a shifted shade does not count.
        return IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }.contains(argb)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun changesTheAvatarAndSignsOut() {
        val me = openProfile()
        rule.click("更换头像")
        rule.waitFor("选择头像")
        // The test waits until a node described as 跑者 exists before clicking it.
        rule.idleUntil { rule.onAllNodes(hasContentDescription("跑者")).fetchSemanticsNodes().isNotEmpty() }
        rule.click("跑者")
        rule.click("保存头像")
        rule.idleUntil { !rule.shows("选择头像") }
        // Once the dialog has closed, the server's copy of the user carries the chosen filename.
        assertEquals("runner.png", me.call("GET", "/api/auth/me")["user"]!!.jsonObject["avatar"]!!.jsonPrimitive.content)
        rule.idleUntil { drawsColour(0xFFE53935.toInt()) } // runner.png's red circle, from the stand-in, in place of the letter
        rule.click("退出登录")
        rule.waitFor("自定义 ID，全局唯一")
        // Signing out returns to the login screen and removes the saved user from the
        // runtick.session preferences.
        assertNull(context.getSharedPreferences("runtick.session", 0).getString("user", null))
    }

    @Test
    fun replaysUnsentTrainingRecords() {
        val me = openProfile()
        val userId = me.user["id"]!!.jsonPrimitive.long
        val api = APIClient(StandIn.url)
        // Queues a start record with a timeout reaction locally for this user under the id s1.
        // Tapping 同步训练记录 posts it, after which the server lists exactly one start.
        val start = buildJsonObject { put("id", "s1"); put("firedAt", 1.0); put("athleteId", userId); put("reactionStatus", "timeout") }
        TrainingSync.enqueue(context, api, userId, "/api/starts", start, "s1")
        rule.click("同步训练记录")
        rule.waitFor("本机训练记录已同步。")
        assertEquals(1, me.call("GET", "/api/starts?offset=0&limit=5")["records"]!!.jsonArray.size)
        // A reaction record is queued for a room and race this account never made. The sync does
        // not get it accepted, so it is kept on the device and the message counts one record.
        TrainingSync.enqueue(context, api, userId, "/api/rooms/0000/races/none/reaction", TrainingSync.reactionBody(null, "timeout"), "r1")
        rule.click("同步训练记录")
        rule.waitFor("有 1 条训练记录尚未同步，已保留在此设备上。请联网后重试。")
    }

    @Test
    fun opensTheDeviceCheckHelpAndAboutPages() {
        openProfile()
        rule.click("起跑设置")
        rule.waitFor("保存设置")
        rule.click("返回")
        rule.click("使用帮助")
        rule.waitFor("RunTick 使用说明")
        rule.click("检查网络、声音与设备 →")
        rule.waitFor("媒体音量：", substring = true)
        rule.click("检查设备能力")
        rule.waitFor("陀螺仪：", substring = true)
        rule.waitFor("已连接 Apple 网站", substring = true)
        rule.click("完成检查")
        rule.click("关于")
        rule.click("官网")
        // Robolectric's shadow records the intent that tapping 官网 starts, and its data string must
        // be the site address.
        val opened: Intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals("https://sprint-app.example", opened.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class AvatarGalleryTest {
    @get:Rule(order = 0)
    val activity = bareActivity()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun aFailedGalleryLoadCanBeRetried() {
        val server = MockWebServer()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // All of the model's requests go to server. The queued 401 answers model.restore, so the
        // gallery's first load gets the 500 and the retry gets the list.
        val model = AppModel(context, MemoryPendingStore(), APIClient(server.url("/").toString(), context))
        server.enqueue(MockResponse().setResponseCode(401))
        runBlocking { model.restore() }
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"ok":true,"data":{"avatars":[{"filename":"fox.png","description":"狐狸"},{"filename":"../x.png"}]}}"""))
        rule.setContent { AvatarPicker(model, User(1, "ann")) {} }
        rule.waitUntil { rule.onAllNodesWithText("服务暂时不可用，请稍后重试。").fetchSemanticsNodes().isNotEmpty() }
        // After the failure text shows, 重新加载 fetches again. The 狐狸 entry must then show and the
        // retry button must be gone.
        rule.onNodeWithText("重新加载").performClick()
        rule.waitUntil { rule.onAllNodesWithText("狐狸").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("重新加载").assertDoesNotExist()
        server.shutdown()
    }
}
