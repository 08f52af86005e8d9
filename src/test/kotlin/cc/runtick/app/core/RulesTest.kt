/*
 * Tests the app's pure rules with no Android runtime. It covers which copy of a race replaces a
 * stored one and how RoleSelection tracks a picked role while one request is in flight. It also
 * covers StageDelay validity, normalisation and sampling, when MotionGate reports movement, when
 * an update is offered or forced, and how the JSON decoders turn bad shapes into ClientError.
 */
package cc.runtick.app.core

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Start and finish users are fixed, so each test varies only the fields under check.
     */
    private fun race(id: String = "r", createdAt: Double = 10.0, status: String = "running", startAt: Double? = null, saved: SavedResult? = null, discarded: Boolean = false) =
        Race(id, status, createdAt, startAt = startAt, startUserId = 1, finishUserId = 2, savedResult = saved, discarded = discarded)

    @Test
    fun raceAcceptsOnlyNewerAndNonRegressingCopies() {
        val stored = race(startAt = 5.0, saved = SavedResult(100, true))
        // The stored race has createdAt 10, start 5 and a saved result. An older copy (createdAt
        // 9) is refused, while a different id is taken. A copy missing the saved result or the
        // start is refused, but a discarded copy keeping the start is accepted without the result.
        // A completed race never goes back to running.
        assertFalse(stored.accepts(race(createdAt = 9.0, startAt = 5.0, saved = SavedResult(100, true))))
        assertTrue(stored.accepts(race(id = "other", createdAt = 10.0)))
        assertFalse(stored.accepts(race(saved = SavedResult(100, true))))
        assertFalse(stored.accepts(race(startAt = 5.0)))
        assertTrue(stored.accepts(race(startAt = 5.0, status = "discarded", discarded = true)))
        assertFalse(race(status = "completed").accepts(race(status = "running")))
    }

    @Test
    fun roleSelectionKeepsTheLatestPickWithOneRequestInFlight() {
        val roles = RoleSelection()
        // Trace: picking the current role sends nothing, and picking finish sends it. Picking
        // start while finish is in flight sends nothing but is recorded, and it goes out once
        // finish succeeds. A server state of finish keeps the optimistic start, and a failure
        // clears the request so the given role shows. A later success clears saving and the pick.
        assertFalse(roles.begin("start", "start"))
        assertTrue(roles.begin("finish", "start"))
        assertFalse(roles.begin("start", "start"))
        assertEquals("start", roles.effective("start"))
        roles.succeeded("finish")
        assertEquals("start", roles.inFlight)
        roles.receivedServerState("finish")
        assertEquals("start", roles.optimistic)
        roles.fail()
        assertNull(roles.inFlight)
        assertEquals("finish", roles.effective("finish"))
        assertTrue(roles.begin("start", "finish"))
        roles.succeeded("start")
        assertFalse(roles.saving)
        assertNull(roles.optimistic)
    }

    @Test
    fun stageDelayValidityAndNormalization() {
        // A random stage is valid with min at or below max, while fixed stages of 2.5 and 11 are
        // both invalid.
        assertTrue(StageDelay(true, 2.0, 7.0).valid)
        assertFalse(StageDelay(true, 7.0, 3.0).valid)
        assertFalse(StageDelay(false, 2.5, 2.5).valid)
        assertFalse(StageDelay(false, 11.0, 11.0).valid)
        // Fixed 2.5/8 becomes 2/2, and random 7/3 raises max to 7. -0.6/42 is clamped to 0/10, and
        // NaN with infinity falls back to 5/5.
        assertEquals(StageDelay(false, 2.0, 2.0), StageDelay(false, 2.5, 8.0).normalized())
        assertEquals(StageDelay(true, 7.0, 7.0), StageDelay(true, 7.0, 3.0).normalized())
        assertEquals(StageDelay(true, 0.0, 10.0), StageDelay(true, -0.6, 42.0).normalized())
        assertEquals(StageDelay(true, 5.0, 5.0), StageDelay(true, Double.NaN, Double.POSITIVE_INFINITY).normalized())
        // A fixed stage samples exactly its own value.
        assertEquals(3.0, StageDelay(false, 3.0, 3.0).sample(), 0.0)
    }

    @Test
    fun motionGateNeedsAQualifyingRunOf25Ms() {
        val gate = MotionGate()
        // Samples before arm are ignored, as is one stamped 40, before the arm time 50. The run at
        // 100 is cut by the weak sample at 110. The run from 120 reaches 25 ms only at 145, so
        // movedAt becomes its start, 120, and later samples leave it alone.
        gate.sample(100.0, 2.0, 0.0)
        assertNull(gate.movedAt)
        gate.arm(50.0)
        gate.sample(40.0, 2.0, 1.0)
        gate.sample(100.0, 0.5, 0.3)
        gate.sample(110.0, 0.1, 0.0)
        gate.sample(120.0, 2.0, 0.0)
        gate.sample(140.0, 2.0, 0.0)
        assertNull(gate.movedAt)
        gate.sample(145.0, 0.5, 0.3)
        assertEquals(120.0, gate.movedAt!!, 0.0)
        gate.sample(300.0, 2.0, 0.0)
        assertEquals(120.0, gate.movedAt!!, 0.0)
    }

    @Test
    fun updateIsOfferedForNewerCodesAndForcedBelowTheMinimum() {
        // With installed code 10, an offer of 10 gives nothing and 11 gives an optional update. 11
        // with minVersionCode 11, or with forceUpdate, gives a forced one. Version info lacking
        // its other fields is a ClientError.
        assertNull(evaluateUpdate(10, AppVersionInfo("android", "1.0.9", 10)))
        assertFalse(evaluateUpdate(10, AppVersionInfo("android", "1.1", 11))!!.force)
        assertTrue(evaluateUpdate(10, AppVersionInfo("android", "1.1", 11, minVersionCode = 11))!!.force)
        assertTrue(evaluateUpdate(10, AppVersionInfo("android", "1.1", 11, forceUpdate = true))!!.force)
        assertThrows(ClientError::class.java) { decodeVersionInfo(Json.parseToJsonElement("""{"platform":"android"}""")) }
    }

    @Test
    fun decodersTurnBadShapesIntoFormatErrors() {
        fun json(text: String) = Json.parseToJsonElement(text)
        // Extra fields are ignored, and every bad shape, including a top-level array, gives the
        // same format message.
        assertEquals("ann", decodeUser(json("""{"user":{"id":1,"loginId":"ann","extra":true}}""")).loginId)
        for (bad in listOf("""{}""", """{"user":null}""", """{"user":{"id":"x"}}""", """[]""")) {
            assertEquals("响应格式无效", assertThrows(ClientError::class.java) { decodeUser(json(bad)) }.message)
        }
        // A null race and a missing room both decode to null. A room without a code, or a role
        // that is not a string, is an error.
        assertNull(decodeRace(json("""{"race":null}""")))
        assertNull(decodeCurrentRoomCode(json("""{}""")))
        assertThrows(ClientError::class.java) { decodeCurrentRoomCode(json("""{"room":{"status":"open"}}""")) }
        assertEquals("start", decodeDeviceRole(json("""{"deviceRole":"start"}""")))
        assertThrows(ClientError::class.java) { decodeDeviceRole(json("""{"deviceRole":{}}""")) }
        assertEquals(250.0, decodeHistoryRecord(json("""{"result":{"raceId":"r","athleteId":1,"recorderId":2,"distance":60,"elapsedMs":250,"performedAt":1,"savedAt":2,"isPb":true}}""")).elapsedMs, 0.0)
    }
}
