package cc.runtick.app

import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Put before createComposeRule(): registers the bare ComponentActivity it starts, which the app's
 * manifest does not declare.
 */
fun bareActivity(): TestRule = object : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** A fresh login id, so tests sharing one stand-in never meet each other's accounts. */
fun newLoginId(prefix: String = "t"): String = prefix + UUID.randomUUID().toString().take(8)

/**
 * Keeps the app on wall-clock time for the whole test, steps included (put after the compose rule).
 * A daemon thread moves SystemClock (which MonotonicClock, the main looper and background loopers
 * read) along with real time, so code on every thread gets real times. The compose clock (effects'
 * delays, frames, and the times of the test's input events) no longer advances by itself:
 * idleUntil moves it up to SystemClock.uptimeMillis().
 */
class RealTime(private val rule: AndroidComposeTestRule<*, *>) : ExternalResource() {
    @Volatile private var running = false
    private var ticker: Thread? = null

    override fun before() {
        rule.mainClock.autoAdvance = false
        running = true
        val offset = System.nanoTime() - SystemClock.elapsedRealtimeNanos()
        ticker = thread(isDaemon = true, name = "real-time") {
            while (running) {
                val behind = System.nanoTime() - offset - SystemClock.elapsedRealtimeNanos()
                if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(behind))
                Thread.sleep(1)
            }
        }
    }

    override fun after() {
        running = false
        ticker?.join()
    }
}

/**
 * Lets the app run until done holds; fails after timeoutMs with a screen dump. Runs what is due on
 * the main looper and brings the compose clock up to SystemClock (see RealTime).
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        catchUpClock()
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }
        Thread.sleep(10)
    }
}

/** Brings the compose clock (frames, effects' delays, the times of input events) up to SystemClock. */
fun AndroidComposeTestRule<*, *>.catchUpClock() {
    val behind = SystemClock.uptimeMillis() - mainClock.currentTime
    if (behind > 0) mainClock.advanceTimeBy(behind, ignoreFrameDuration = true)
}

/** Lets the app run for ms of real time. */
fun AndroidComposeTestRule<*, out ComponentActivity>.idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil(ms + 5_000) { System.currentTimeMillis() >= end }
}

fun AndroidComposeTestRule<*, out ComponentActivity>.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, out ComponentActivity>.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    idleUntil(timeoutMs) { shows(text, substring) }

/**
 * Waits for a clickable node showing text (or described by it), as a dialog's, which comes a few
 * frames after the click that opens it, and clicks the first through its click action, then lets
 * the app draw what follows (the compose clock no longer advances by itself: see RealTime), so that
 * the next action does not meet the screen as it was.
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.click(text: String) {
    val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
    idleUntil { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(target).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    idleFor(100)
}

/** Types into the text field that shows field (its placeholder or current text), then lets the app draw. */
fun AndroidComposeTestRule<*, out ComponentActivity>.type(field: String, text: String) {
    onAllNodes(hasSetTextAction() and hasText(field)).onFirst().performTextInput(text)
    idleFor(100)
}

/** Gives the phone a gyroscope and a linear accelerometer (sensors, to see who listens). */
class Motion(activity: ComponentActivity) {
    val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also(sensors::addSensor)
    private val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also(sensors::addSensor)

    /** The phone moves, as at a start: both sensors report it, stamped now (SystemClock, as sensors stamp). */
    fun move() {
        val now = SystemClock.elapsedRealtimeNanos()
        for ((sensor, at) in listOf(gyro to now, linear to now, linear to now + 30_000_000)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(3f, 0f, 0f)).setTimestamp(at).build())
        }
    }
}

/** Signs in through the login screen and waits for the lobby. */
fun AppRule.login(loginId: String = newLoginId(), password: String = "secret"): String {
    StandIn.ensureRunning()
    // the button stays disabled while the saved session is being restored
    idleUntil { onAllNodes(hasText("登录") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    type("自定义 ID，全局唯一", loginId)
    type("请输入密码", password)
    click("登录")
    waitFor("加入房间")
    return loginId
}

/** A second phone: plain HTTP calls against the stand-in with its own session cookie. */
class Phone(val loginId: String = newLoginId("p"), password: String = "secret") {
    private val cookies = mutableListOf<Cookie>()
    private val client = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                this@Phone.cookies.removeAll { old -> cookies.any { it.name == old.name } }
                this@Phone.cookies += cookies
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.toList()
        })
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
    val user: JsonObject

    init {
        StandIn.ensureRunning()
        user = call("POST", "/api/auth/login", """{"userId":"$loginId","password":"$password"}""")["user"]!!.jsonObject
    }

    /** Keeps this phone online in room code: polls its state every 500 ms on a daemon thread. */
    fun online(code: String) {
        thread(isDaemon = true) { while (true) { runCatching { call("POST", "/api/rooms/$code/state") }; Thread.sleep(500) } }
    }

    /** Sends one request and returns the envelope's data; fails on an error envelope. */
    fun call(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url(StandIn.url.trimEnd('/') + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            .build()
        val text = client.newCall(request).execute().use { it.body!!.string() }
        val envelope = Json.parseToJsonElement(text).jsonObject
        check(envelope["ok"].toString() == "true") { "$method $path failed: $text" }
        return envelope["data"]!!.jsonObject
    }
}
