/*
 * Unit-tests RoomModel against a MockWebServer whose dispatcher answers for room 1234. Replies
 * come from three volatile fields that tests change mid-run (race, eventStatus, myRole), and every
 * path is recorded. Each test can steer what the next poll sees and count the requests the model
 * sends. until advances the main looper in real time so the model's polling and retries run
 * between checks. synchronizeTime returns a fixed ClockMapping without any request.
 */
package cc.runtick.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cc.runtick.app.core.ClockMapping
import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.MemoryPendingStore
import cc.runtick.app.services.RoomModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RoomModel's rules for role picks, distances and timing events, against a scripted server. */
@RunWith(RobolectricTestRunner::class)
class RoomModelTest {
    @Volatile private var race = race("ready")
    @Volatile private var eventStatus = 200
    @Volatile private var myRole = "finish"
    /**
     * Appended on the server thread and counted on the test thread, so a copy-on-write list is
     * used.
     */
    private val paths = CopyOnWriteArrayList<String>()
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The first matching branch wins. state returns two online members, the other
                // always in the role opposite myRole, plus three zero-delay stages and the current
                // race.
                val path = request.path!!.substringAfter("/1234/")
                paths += path
                val data = when {
                    path == "state" -> """{"members":[{"loginId":"me","deviceRole":"$myRole","online":true},""" +
                        """{"loginId":"other","deviceRole":"${if (myRole == "finish") "start" else "finish"}","online":true}],""" +
                        """"ready":true,"starterSettings":[$stage,$stage,$stage],"race":$race}"""
                    // While eventStatus is not 200, any events request gets that status with an
                    // error body, and the race is left unchanged.
                    path.endsWith("events") && eventStatus != 200 ->
                        return MockResponse().setResponseCode(eventStatus).setBody("""{"ok":false,"error":{"code":"X","message":"拒绝"}}""")
                    // An accepted event makes the race running with finishAt 2000 and no start. By
                    // race(), its elapsedMs is 2000 − 1000 = 1000.
                    path.endsWith("events") -> { race = race("running", startAt = null, finishAt = 2000); """{"race":$race}""" }
                    // A role request flips me to start, so the next state reply swaps both
                    // members' roles.
                    path == "role" -> { myRole = "start"; "{}" }
                    path.endsWith("result") -> """{"result":{"raceId":"r1","athleteId":1,"recorderId":2,"distance":100000,"elapsedMs":1000,"performedAt":1,"savedAt":2,"isPb":true}}"""
                    else -> "{}"
                }
                return MockResponse().setBody("""{"ok":true,"data":$data}""")
            }
        }
    }
    private val model = RoomModel(
        ApplicationProvider.getApplicationContext(), APIClient(web.url("/").toString()), User(2, "me"), "1234",
        MemoryPendingStore(), synchronizeTime = { ClockMapping(0.0, 1.0, 1.0, MonotonicClock.now()) },
    )

    /**
     * A null argument prints as JSON null through the template, and elapsedMs is finishAt − 1000.
     * race("completed", finishAt = 2000) gives startAt 1000, finishAt 2000 and elapsedMs 1000;
     * with no finishAt, elapsedMs is null.
     */
    private fun race(status: String, startAt: Int? = 1000, finishAt: Int? = null) =
        """{"id":"r1","status":"$status","createdAt":1,"startAt":$startAt,"finishAt":$finishAt,"elapsedMs":${finishAt?.minus(1000)},"startUserId":1,"finishUserId":2}"""

    private val stage = """{"random":false,"min":0,"max":0}"""

    /** Runs the main looper (the model's coroutines) on real time until done. */
    private fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails with "condition not met" after timeoutMs. Each round sleeps 20 ms of wall
            // time, then runs the looper tasks due within the next 20 ms, so the model's delays
            // pass at about real speed.
            check(System.currentTimeMillis() < end) { "condition not met" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun count(suffix: String) = paths.count { it.endsWith(suffix) }

    /**
     * Stopping the model first ends its polling before the server it polls shuts down.
     */
    @After fun close() { model.stop(); web.shutdown() }

    @Test
    fun pickIsRefusedOfflineAndDuringARace() {
        model.pick("start") // not connected yet
        assertNull(model.role)
        model.start()
        // The model counts the served "ready" race as active. The next pick is refused and role
        // keeps the finish learned from state.
        until { model.race?.active == true }
        model.pick("start")
        assertEquals("finish", model.role)
        // Closing the race lets a pick through, and role changes before the server confirms it.
        race = race("closed")
        until { model.race?.active == false }
        model.pick("start")
        assertEquals("start", model.role) // optimistic
        until { count("role") == 1 }
        until { model.members.first().deviceRole == "start" }
        // The confirmed role brings no second role request.
        assertEquals(1, count("role"))
    }

    @Test
    fun saveTakesOnly1To100000Metres() {
        // With a completed race, 0 and 100001 each set the distance error without a result
        // request. 100000 is sent once and stored as the saved distance.
        race = race("completed", finishAt = 2000)
        model.start()
        until { model.race?.status == "completed" }
        for (distance in listOf(0, 100_001)) {
            model.error = ""
            runBlocking { model.save(distance) }
            assertEquals("请输入 1–100000 米的整数距离", model.error)
        }
        assertEquals(0, count("result"))
        runBlocking { model.save(100_000) }
        assertEquals(1, count("result"))
        assertEquals(100_000, model.race?.savedResult?.distance)
    }

    @Test
    fun aFinishIsCapturedOnceAndRetriedOnlyAfterServerOrNetworkFailures() {
        // Every event is refused with 409 for now. The race has no start yet, so press and release
        // capture a finish.
        eventStatus = 409
        race = race("ready", startAt = null)
        model.start()
        until { model.race?.active == true && model.clock != null }
        model.press()
        val at = MonotonicClock.now()
        model.release(at)
        model.release(at + 50) // no press: nothing more
        until { count("events") == 1 && !model.submitting }
        val end = System.currentTimeMillis() + 4_000
        until { System.currentTimeMillis() > end } // polls go on past the retry delay; a refusal is not resent
        assertEquals(1, count("events"))
        assertEquals("计时记录暂未同步，已保留在此设备上。请联网后重试。", model.error)
        model.press() // the finish is still unsent
        assertFalse(model.pressed)

        // A 503 through submit is counted but leaves the finish pending. Once status is 200, the
        // poll sends it again after the retry delay, making three events in all.
        eventStatus = 503
        runBlocking { model.submit() }
        assertEquals(2, count("events"))
        eventStatus = 200
        until { model.pending == null } // the poll resends it once the retry delay has passed
        assertEquals(3, count("events"))
        // The accepted event's reply brings finishAt 2000 into the model's race.
        until { model.race?.finishAt != null }

        model.press() // the race has its finish, though it runs on until the start arrives
        assertFalse(model.pressed)
        // With no press held, release adds no pending finish and sends nothing.
        model.release(MonotonicClock.now())
        assertNull(model.pending)
        assertEquals(3, count("events"))
    }
}
