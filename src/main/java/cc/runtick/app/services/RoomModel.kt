/*
 * Runs one device's session in a timing room: it polls room state, keeps a synchronized clock
 * mapping, lets the user pick a start or finish role, fires the starter sequence or records a
 * finish press, and submits the resulting timing event. Each piece of UI-facing state lives in a
 * MutableStateFlow, exposed both as a plain property and as a read-only flow. start() launches
 * calibration, a connectivity watcher and the poll loop; processPoll feeds update(), which filters
 * race changes, freezes the clock used for recording and archives stale pending events. capture()
 * turns a local monotonic instant into a persisted TimingEvent that submit() retries until
 * accepted. After stop(), start() does nothing.
 */
package cc.runtick.app.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

import cc.runtick.app.core.AppTimeSync
import cc.runtick.app.core.ClientError
import cc.runtick.app.core.ClockMapping
import cc.runtick.app.core.ClockSample
import cc.runtick.app.core.MemberState
import cc.runtick.app.core.MonotonicClock
import cc.runtick.app.core.NtpQuality
import cc.runtick.app.core.PendingEvent
import cc.runtick.app.core.Race
import cc.runtick.app.core.RoleSelection
import cc.runtick.app.core.RoomPoll
import cc.runtick.app.core.SavedResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.TimingEvent
import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.core.decodeClock
import cc.runtick.app.core.decodeHistoryRecord
import cc.runtick.app.core.decodeRace
import cc.runtick.app.network.APIClient

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * synchronizeTime defaults to AppTimeSync.synchronize and receives a progress callback; store
 * defaults to a SharedPreferencesPendingStore for the same context.
 */
class RoomModel(
    internal val context: Context,
    internal val api: APIClient,
    internal val user: User,
    val code: String,
    store: PendingStore? = null,
    private val synchronizeTime: suspend (onProgress: (Int) -> Unit) -> ClockMapping = {
        onProgress -> AppTimeSync.synchronize(onProgress)
    },
) {
    private val prefs = context.getSharedPreferences("runtick.room", Context.MODE_PRIVATE)
    private val pendingStore = store ?: SharedPreferencesPendingStore(context)
    private val audio = StarterAudio(context)
    private val reactionMotion = ReactionMotion(context)
    // SupervisorJob keeps one failing child, such as a submit, from cancelling the poll loop or
    // calibration; coroutines launched here run on the main dispatcher.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // started and stopped make start() run at most once, and never after stop().
    private var started = false
    private var stopped = false
    // Scopes the persisted pending event to server, user and room; trimming trailing slashes makes
    // base "x/" and "x" give the same key, e.g. user 7 in room AB gives "pending:x:7:AB".
    private val pendingKey = "pending:${api.baseUrl.trimEnd('/')}:${user.id}:$code"
    private val roleSelection = RoleSelection()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // Set when the network changes or is lost during a race; cleared only by a successful
    // calibration. beginRecording invalidates the time sync while it is set.
    internal var needsResync = false
    // Token for the current fire(); interrupt() or a newer fire() replaces it, and the older fire
    // then stops touching cue, audio and firing state.
    private var fireGeneration = UUID.randomUUID()
    private var receivedRoomState = false
    // Id of the race that autoFire already fired for, so each race is auto-started at most once
    // even if the attempt fails.
    private var attemptedAutoStart: String? = null

    private val _members = MutableStateFlow<List<MemberState>>(emptyList())
    private val _connected = MutableStateFlow(false)
    private val _ready = MutableStateFlow(false)
    private val _race = MutableStateFlow<Race?>(null)
    private val _clock = MutableStateFlow<ClockMapping?>(null)
    private val _syncing = MutableStateFlow(false)
    private val _progress = MutableStateFlow(0)
    private val _error = MutableStateFlow("")
    private val _busy = MutableStateFlow(false)
    private val _firing = MutableStateFlow(false)
    internal val _reactionNotice = MutableStateFlow("")
    private val _cue = MutableStateFlow<String?>(null)
    private val _cueDeadline = MutableStateFlow<Double?>(null)
    private val _pressed = MutableStateFlow(false)
    private val _pending = MutableStateFlow<PendingEvent?>(null)
    private val _submitting = MutableStateFlow(false)
    private val _stages = MutableStateFlow(StageDelay.defaults())

    // Must stay below the _pending declaration: initializers and init blocks run in textual order,
    // so moving it up would write to an uninitialized flow.
    init {
        // Restore an unsent timing event from a previous session.
        _pending.value = pendingStore.load(pendingKey)
    }

    var members: List<MemberState>
        get() = _members.value
        set(value) { _members.value = value }
    val membersFlow: StateFlow<List<MemberState>> get() = _members

    var connected: Boolean
        get() = _connected.value
        set(value) { _connected.value = value }
    val connectedFlow: StateFlow<Boolean> get() = _connected

    var ready: Boolean
        get() = _ready.value
        set(value) { _ready.value = value }
    val readyFlow: StateFlow<Boolean> get() = _ready

    var race: Race?
        get() = _race.value
        set(value) { _race.value = value }
    val raceFlow: StateFlow<Race?> get() = _race

    var clock: ClockMapping?
        get() = _clock.value
        set(value) { _clock.value = value }
    val clockFlow: StateFlow<ClockMapping?> get() = _clock

    var syncing: Boolean
        get() = _syncing.value
        set(value) { _syncing.value = value }
    val syncingFlow: StateFlow<Boolean> get() = _syncing

    var progress: Int
        get() = _progress.value
        set(value) { _progress.value = value }
    val progressFlow: StateFlow<Int> get() = _progress

    var error: String
        get() = _error.value
        set(value) { _error.value = value }
    val errorFlow: StateFlow<String> get() = _error

    var busy: Boolean
        get() = _busy.value
        set(value) { _busy.value = value }
    val busyFlow: StateFlow<Boolean> get() = _busy

    var firing: Boolean
        get() = _firing.value
        set(value) { _firing.value = value }
    val firingFlow: StateFlow<Boolean> get() = _firing

    val reactionNoticeFlow: StateFlow<String> get() = _reactionNotice

    var cue: String?
        get() = _cue.value
        set(value) { _cue.value = value }
    val cueFlow: StateFlow<String?> get() = _cue

    var cueDeadline: Double?
        get() = _cueDeadline.value
        set(value) { _cueDeadline.value = value }
    val cueDeadlineFlow: StateFlow<Double?> get() = _cueDeadline

    var pressed: Boolean
        get() = _pressed.value
        set(value) { _pressed.value = value }
    val pressedFlow: StateFlow<Boolean> get() = _pressed

    var pending: PendingEvent?
        get() = _pending.value
        set(value) { _pending.value = value }
    val pendingFlow: StateFlow<PendingEvent?> get() = _pending

    var submitting: Boolean
        get() = _submitting.value
        set(value) { _submitting.value = value }
    val submittingFlow: StateFlow<Boolean> get() = _submitting

    var stages: List<StageDelay>
        get() = _stages.value
        set(value) { _stages.value = value.map { it.normalized() } }
    val stagesFlow: StateFlow<List<StageDelay>> get() = _stages

    // Null when this login is not among the polled members.
    val serverRole: String? get() = members.firstOrNull { it.loginId == user.loginId }?.deviceRole
    val role: String? get() = roleSelection.effective(serverRole)

    // With an optimistic pick pending, this user is shown the pick and every other member the
    // opposite role: a pick of "start" shows others as "finish", and any other pick shows them as
    // "start". Without a pick, the server's role is shown.
    fun displayedRole(member: MemberState): String? {
        val optimistic = roleSelection.optimistic ?: return member.deviceRole
        return if (member.loginId == user.loginId) optimistic else if (optimistic == "start") "finish" else "start"
    }

    val roleSaving: Boolean get() = roleSelection.saving
    // Taken from the race's own user ids rather than the room role, so it stays fixed for the race
    // even if room roles change; null when the user is neither starter nor finisher.
    val raceRole: String? get() = race?.let { matchingRace ->
        when (user.id) {
            matchingRace.startUserId -> "start"
            matchingRace.finishUserId -> "finish"
            else -> null
        }
    }

    fun start() {
        if (started || stopped) return
        started = true
        scope.launch { calibrate() }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Shared by the callbacks below; the first onAvailable after registration reports the
        // current default network, which is only remembered and not treated as a change.
        var observedNetwork: Network? = null
        var receivedInitialNetwork = false
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback arrives off the main thread; launching on scope moves the state
                // changes onto it.
                scope.launch {
                    if (!receivedInitialNetwork) {
                        receivedInitialNetwork = true
                        observedNetwork = network
                        return@launch
                    }
                    // A repeated report of the same network is ignored.
                    if (observedNetwork == network) return@launch
                    observedNetwork = network
                    val current = race
                    // During an active race with a usable clock, no recalibration happens, so the
                    // clock already frozen for the race stays in use; the user is only warned and
                    // saving waits for a resync. Otherwise the cached sync is dropped and a forced
                    // calibration runs.
                    if (current != null && current.active && hasRecordingClock) {
                        needsResync = true
                        connected = false
                        _reactionNotice.value = "检测到网络变化，计时已保护；同步恢复前暂时无法保存结果。"
                    } else {
                        needsResync = true
                        timeSync.invalidate()
                        connected = false
                        calibrate(true)
                    }
                }
            }

            override fun onLost(network: Network) {
                scope.launch {
                    // Losses of any network other than the one being tracked are ignored.
                    if (observedNetwork != network) return@launch
                    observedNetwork = null
                    timeSync.invalidate()
                    connected = false
                    ready = false
                    // Only a race in "recording" status gets the protection notice; in every case
                    // the room is marked disconnected and not ready until the next successful
                    // poll.
                    if (race?.status == "recording") {
                        needsResync = true
                        _reactionNotice.value = "网络已断开，计时已保护；同步恢复前暂时无法保存结果。"
                    }
                }
            }
        }
        networkCallback = callback
        manager.registerDefaultNetworkCallback(callback)
        // The poll loop starts after the callback is registered and runs until stop() cancels the
        // scope.
        scope.launch { pollLoop() }
    }

    fun update(value: Race) {
        val current = race
        // Race.accepts decides whether this value may replace the current race; rejected values
        // change nothing.
        if (current != null && !current.accepts(value)) return
        val currentPending = pending
        // A pending event that belongs to another race, or any pending event once the race is no
        // longer active, is moved aside so it cannot block the next capture.
        if (currentPending != null && (currentPending.raceId != value.id || !value.active)) archivePending()
        // On a race change the frozen clock is reset: it is the current clock if the new race is
        // active and that clock is fresh, otherwise null.
        if (current?.id != value.id) recordingClock = clock?.takeIf { value.active && it.fresh }
        // A race that is already known and becomes active, or that lacks a frozen clock, adopts a
        // fresh clock once.
        if (value.active && recordingClock == null && clock?.fresh == true) recordingClock = clock
        if (!value.active) recordingClock = null
        val raceStages = value.starterSettings
        // Starter settings from the race replace local stages only on a race change, and only when
        // there are exactly three valid stages.
        if (current?.id != value.id && raceStages != null && raceStages.size == 3 && raceStages.all(StageDelay::valid)) stages = raceStages
        // A poll for the same race without a reaction status keeps the locally measured reactionMs
        // and reactionStatus, so a reaction recorded through reactionMotion survives until the
        // server reports its own.
        race = if (current != null && current.id == value.id && value.reactionStatus == null) {
            value.copy(reactionMs = current.reactionMs, reactionStatus = current.reactionStatus)
        } else value
        // An ended race stops any audio, cue or held press.
        if (!value.active) interrupt()
    }

    // Keeps the pending event under a race-specific key and clears the active slot.
    private fun archivePending() {
        // Saves under the race-specific key before removing the active entry, so an interruption
        // between the two calls leaves a copy rather than none.
        val oldPending = pending ?: return
        pendingStore.save("$pendingKey:${oldPending.raceId}", oldPending)
        pendingStore.deleteIfUnchanged(pendingKey, oldPending)
        pending = null
    }

    val hasRecordingClock: Boolean get() = recordingClock != null || clock?.fresh == true

    // Unregistering throws if the callback is no longer registered; runCatching keeps that from
    // aborting the rest of the shutdown.
    fun stop() {
        networkCallback?.let { callback ->
            runCatching {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
        stopped = true
        // Cancelling the scope ends the poll loop, calibration and any submit in flight; stopped
        // also blocks pick, submit and a later start().
        scope.cancel()
        connected = false
        audio.stop()
        reactionMotion.end(if (race?.status == "completed") "timeout" else "cancelled")
        interrupt()
    }

    // Replacing the generation makes an in-flight fire() abandon its remaining steps, and clearing
    // eventClock makes a later release() capture nothing.
    fun interrupt() {
        fireGeneration = UUID.randomUUID()
        pressed = false
        eventClock = null
        audio.stop()
        reactionMotion.end(if (race?.status == "completed") "timeout" else "cancelled")
        firing = false
        cue = null
        cueDeadline = null
        _volumeWarning.value = false
    }

    // Recalibrates only when the clock is not fresh, unless an active race already has a frozen
    // recording clock.
    fun resume() { if (clock?.fresh != true && (race?.active != true || recordingClock == null)) scope.launch { calibrate() } }

    // Created once per installation and kept in its own preferences file, so it survives room
    // changes; every captured event carries it.
    private val installationId: String by lazy {
        val devicePrefs = context.getSharedPreferences("runtick.device", Context.MODE_PRIVATE)
        devicePrefs.getString("installationId", null) ?: UUID.randomUUID().toString().also { devicePrefs.edit().putString("installationId", it).apply() }
    }
    // Clock frozen for the active race; preferred over clock so every event in one race uses the
    // same mapping even after a recalibration.
    private var recordingClock: ClockMapping? = null
    // Mapping taken at press(); release() uses it so a recalibration between press and release
    // cannot change the result.
    private var eventClock: ClockMapping? = null
    // Pair of (latest RTT, average RTT) for display.
    private val _syncMetrics = MutableStateFlow<Pair<Double?, Double?>>(null to null)
    val syncMetricsFlow: StateFlow<Pair<Double?, Double?>> get() = _syncMetrics
    var syncError = ""
    internal val timeSync = AppTimeSync
    val syncTarget: Int get() = AppTimeSync.target

    var editingSettings = false
    // When true, a failed primary sync falls back to httpFallback instead of failing.
    var allowHTTPFallback = false

    // Reports the frozen recording clock first; with no clock it says whether a sync has ever
    // failed, and a stale clock outranks a non-empty syncError.
    val syncSummary: String
        get() {
            if (syncing) return "正在校准 $progress/$syncTarget"
            val current = recordingClock ?: clock ?: return if (syncError.isEmpty()) "尚未同步时间" else
                "时间同步失败，请重试"
            return if (!current.fresh) "时间同步已过期，请重新同步" else if (syncError.isEmpty()) "时间已同步" else
                "时间同步质量下降，请重新同步"
        }

    suspend fun calibrate(force: Boolean = false) {
        // Never runs over another sync, a held press or a running fire.
        if (syncing || pressed || firing) return
        if (force) timeSync.invalidate()
        syncing = true
        progress = 0
        try {
            try {
                clock = synchronizeTime { value ->
                    progress = value
                    _syncMetrics.value = AppTimeSync.latestRTT to AppTimeSync.averageRTT
                    Log.d("RunTickTimeSync", AppTimeSync.detail)
                }
                syncError = ""
                needsResync = false
            } catch (error: CancellationException) {
                // Rethrown so the outer handler also lets cancellation pass.
                throw error
            } catch (error: Exception) {
                // Without the fallback, the error reaches the outer handler, which keeps the
                // previous clock.
                if (!allowHTTPFallback) throw error
                clock = httpFallback()
                syncError = "主时间源不可用，使用应用 API HTTP 备用源"
                needsResync = false
            }
            clock?.let { mapping ->
                _syncMetrics.value = (AppTimeSync.latestRTT ?: mapping.avgRttMs) to (AppTimeSync.averageRTT ?: mapping.avgRttMs)
                Log.d("RunTickNTP", "server=${mapping.server} samples=${mapping.validSamples} RTT=${mapping.avgRttMs} offset=${mapping.offsetMs} age=${mapping.ageMs} estimatedUncertainty=${mapping.estimatedUncertaintyMs}")
            }
            // An active race with no frozen clock adopts the newly calibrated one.
            if (race?.active == true && recordingClock == null) recordingClock = clock
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Failure keeps the previous clock; only when none exists is timeSync.latest used,
            // which may leave it null.
            if (clock == null) clock = timeSync.latest
            syncError = error.message ?: "校时失败"
            Log.d("RunTickTimeSync", "Calibration failed: $syncError")
        } finally {
            syncing = false
        }
    }

    private suspend fun httpFallback(): ClockMapping {
        val samples = ArrayList<ClockSample>()
        // Takes eight round trips 100 apart; each sample records local send and receive instants
        // and the server's receive and send instants.
        repeat(8) {
            val sent = MonotonicClock.now()
            val response = api.request("/api/clock?clientSentAt=$sent&nonce=${UUID.randomUUID()}", decode = ::decodeClock)
            val received = MonotonicClock.now()
            // Rejects the whole fallback unless the server echoes the send instant, reports a
            // consistent processing time, and the round trip is at least that long.
            require(response.clientSentAt == sent && response.sentAt >= response.receivedAt && response.processingMs == response.sentAt - response.receivedAt && received - sent >= response.processingMs)
            samples.add(ClockSample(sent, received, response.receivedAt, response.sentAt))
            delay(100)
        }
        // Standard two-way offset: local send 1000, server receive 5010, server send 5012, local
        // receive 1030 gives ((5010−1000)+(5012−1030))/2 = 3996.
        val offsets = samples.map { sample -> ((sample.serverReceivedAt - sample.sentAt) + (sample.serverSentAt - sample.receivedAt)) / 2 }
        // More than 10 between the largest and smallest offset rejects the fallback.
        require(offsets.max() - offsets.min() <= 10.0) { "HTTP 降级质量不足" }
        return NtpQuality.select(samples).copy(
            server = "HTTP",
            validSamples = samples.size,
        )
    }

    private val _roleRevision = MutableStateFlow(0)
    val roleRevisionFlow: StateFlow<Int> get() = _roleRevision

    // Role changes are refused during an active race, while offline, while busy, or after stop.
    // The revision counter is bumped even when begin refuses, so the UI redraws either way.
    fun pick(deviceRole: String) {
        if (race?.active == true || !connected || busy || stopped) return
        val began = roleSelection.begin(deviceRole, serverRole)
        _roleRevision.value = _roleRevision.value + 1
        if (!began) return
        // A flush loop is launched only when begin reports a new request.
        scope.launch { flushRole() }
    }

    private suspend fun flushRole() {
        // Keeps sending until roleSelection reports no role in flight, so a pick made while a
        // request is running is sent after it.
        while (roleSelection.inFlight != null && !stopped) {
            val requested = roleSelection.inFlight!!
            try {
                api.request("/api/rooms/$code/role", "POST", buildJsonObject { put("deviceRole", requested) }) { Unit }
                roleSelection.succeeded(serverRole)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                roleSelection.fail()
                // The error is shown only once roleSelection is no longer saving.
                if (!roleSelection.saving) {
                    this.error = error.message ?: "角色切换未完成"
                }
            }
            _roleRevision.value = _roleRevision.value + 1
        }
    }

    // Maps local now into server time through the mapping and shows the last cue already reached;
    // the stage index is clamped into the three labels, so 5 shows the last one.
    fun stageText(now: Double = MonotonicClock.now()): String {
        if (race?.startAt != null) return "计时中"
        val mapping = recordingClock ?: clock ?: return "等待发令"
        val stage = race?.cueTimeline?.lastOrNull { it.at <= mapping.utcAt(now) }
            ?: return "等待发令"
        return listOf("各就各位", "预备", "枪声")[stage.stage.coerceIn(0, 2)]
    }

    suspend fun beginRecording(playSet: Boolean = true) {
        // A previous event must be submitted before a new race can start.
        if (pending != null) {
            error = "上一轮计时记录尚未同步，请重新同步后再开始。"
            return
        }
        if (needsResync || clock?.fresh != true) {
            if (needsResync) timeSync.invalidate()
            calibrate()
        }
        // If calibration failed or was skipped, nothing starts; syncSummary shows the reason.
        if (clock?.fresh != true || syncing) return
        if (!ready || !connected || role == null || roleSaving) {
            error = if (roleSaving) "角色正在后台同步，请稍后开始记录。" else "请等待两端就绪并完成校时，再开始记录。"
            return
        }
        raceAction(playSet = playSet)
    }

    suspend fun autoFire() {
        val current = race ?: return
        // Only the starting device auto-fires, and only for an active race that has not yet
        // started and has not been attempted before.
        if (raceRole != "start" || !current.active || current.startAt != null || attemptedAutoStart == current.id) return
        val raceStages = current.starterSettings ?: return
        if (raceStages.size != 3 || !raceStages.all(StageDelay::valid)) { error = incompatiblePlan; return }
        if (clock?.fresh != true) calibrate()
        if (clock?.fresh != true) return
        _reactionNotice.value = ""
        // Marked before fire(), so a failed auto-start is not repeated automatically.
        attemptedAutoStart = current.id
        stages = raceStages
        fire()
    }

    suspend fun raceAction(action: String = "start", playSet: Boolean = true) {
        withBusy {
            // "start" creates a race; any other action is posted to the current race, and with no
            // race a ClientError becomes the shown error through withBusy.
            val path = if (action == "start") "/api/rooms/$code/races" else "/api/rooms/$code/races/${race?.id ?: throw ClientError(0, null, "当前没有比赛")}/$action"
            val body = if (action == "start") buildJsonObject { put("playSet", playSet) } else null
            val nextRace = api.request(path, "POST", body, decode = ::decodeRace)
            // A newly started race without starter settings cannot be fired, so it counts as a
            // failure.
            if (action == "start" && nextRace?.starterSettings == null) throw ClientError(0, null, "发令设置暂时未能同步，请返回房间重试。")
            nextRace?.let(::update)
        }
    }

    private val _volumeWarning = MutableStateFlow(false)
    val volumeWarningFlow: StateFlow<Boolean> get() = _volumeWarning

    fun dismissVolumeWarning() { _volumeWarning.value = false }

    suspend fun fire(allowReducedVolume: Boolean = false) {
        var generation: UUID? = null
        try {
            // The race's own settings take precedence over locally edited stages.
            val raceStages = race?.starterSettings ?: stages
            if (raceStages.size != 3 || !raceStages.all(StageDelay::valid)) {
                error = incompatiblePlan
                return
            }
            val mapping = recordingClock ?: clock
            if (
                mapping == null ||
                !mapping.fresh ||
                syncing ||
                firing ||
                race?.active != true ||
                race?.startAt != null ||
                pending != null ||
                raceRole != "start"
            ) {
                // Any blocking condition ends the call; a stale clock is recalibrated first so the
                // next attempt can proceed.
                if (clock?.fresh != true) calibrate()
                return
            }
            // Below full media volume the start may be hard to hear: warn unless allowed, and fire anyway.
            _volumeWarning.value = !allowReducedVolume && AudioReadiness.volumePercent(context) < 100
            generation = UUID.randomUUID()
            fireGeneration = generation
            // Remembered so every later step can check that the race has not changed underneath
            // it.
            val sourceRaceId = race!!.id
            firing = true
            cue = "等待发令…"
            try {
                reactionMotion.prepare(raceStages[0].reactionEnabled)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Firing continues without reaction detection.
                reactionMotion.stop()
            }
            // Catches a cancellation that arrived during prepare before any sound plays.
            coroutineContext.ensureActive()
            // A newer fire or interrupt changes the generation and abandons this one.
            val current = race
            // Rechecked after the suspension, since a poll may have ended or replaced the race.
            if (fireGeneration != generation || stopped || current == null || current.id != sourceRaceId || !current.active) return
            val wall = MonotonicClock.now()
            // Converts each server cue time to local monotonic time as now + (cue − utcAt(now));
            // with now 2000, utcAt(2000) 50000 and a cue at 50300, the cue plays at 2300.
            val localCueTimeline = current.cueTimeline?.map { point ->
                val referenceWall = MonotonicClock.now()
                referenceWall + point.at - mapping.utcAt(referenceWall)
            }
            // The returned pair is used as the gun instant and an extra uncertainty; cue callbacks
            // from a stale generation are ignored.
            val result = audio.fire(wall, raceStages, { if (fireGeneration == generation) cue = it }, { if (fireGeneration == generation) cueDeadline = it }, localCueTimeline)
            if (fireGeneration != generation || stopped || race?.id != sourceRaceId || race?.active != true) return
            // Records the start event with the clock captured before firing and the audio's extra
            // uncertainty.
            capture("start", result.first, mapping, result.second)
            reactionMotion.gun(result.first) { reaction ->
                val matchingRace = race
                if (matchingRace?.id == sourceRaceId) {
                    // The reaction is attached to the race only if that race is still current.
                    race = matchingRace.copy(reactionMs = reaction.reactionMs, reactionStatus = reaction.reactionStatus)
                }
                val reactionPath = "/api/rooms/$code/races/$sourceRaceId/reaction"
                val reactionBody = TrainingSync.reactionBody(reaction.reactionMs, reaction.reactionStatus)
                // Queued in TrainingSync first, so the direct post below can fail without losing
                // the reaction.
                TrainingSync.enqueue(context, api, user.id, reactionPath, reactionBody, sourceRaceId)
                scope.launch {
                    try {
                        api.request(reactionPath, "POST", reactionBody) { Unit }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // The reaction stays queued in TrainingSync for a later retry.
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cleanup runs only for the current generation, so a superseded fire leaves a newer
            // one's audio alone.
            if (fireGeneration == generation) { audio.stop(); reactionMotion.end() }
            throw error
        } catch (error: Throwable) {
            if (fireGeneration == generation) { this.error = error.message ?: "发令未完成，请重试。"; audio.stop(); reactionMotion.end() }
        } finally {
            // Only the current generation clears firing, so a newer fire's flag stays set.
            if (fireGeneration == generation) { firing = false }
        }
    }

    fun press() {
        // A frozen recording clock is accepted even if stale; otherwise the clock must be fresh.
        val activeClock = recordingClock ?: clock?.takeIf(ClockMapping::fresh)
        // Only the finishing device may press, only once per race, and only while no earlier event
        // is still unsent.
        if (activeClock == null || syncing || pending != null || race?.active != true || race?.finishAt != null || raceRole != "finish") {
            if (activeClock == null) error = "尚未完成时间校准，请返回房间重新校时。"
            return
        }
        eventClock = activeClock
        pressed = true
    }

    // Captures the finish at the given monotonic instant with the mapping frozen at press; a
    // release with no press, or after the race ends, records nothing.
    fun release(at: Double) { val frozen = eventClock ?: return; pressed = false; eventClock = null; if (race?.active == true) capture("finish", at, frozen) }
    fun cancelPress() { pressed = false; eventClock = null }

    // retryAfter is the MonotonicClock instant before which processPoll won't resubmit; autoRetry
    // is turned off by client errors and turned back on by each new capture.
    private var retryAfter = 0.0
    private var autoRetry = true

    // On success the pending slot and stored entry are cleared only if they still hold this event,
    // and the race is updated only if unchanged. On failure the event stays; status 0 or 500+
    // keeps automatic retry with a 3000 delay, while e.g. 409 stops it until the next capture.
    suspend fun submit() {
        val current = pending ?: return
        if (submitting || stopped) return
        submitting = true
        try { val nextRace = api.request("/api/rooms/$code/races/${current.raceId}/events", "POST", appJson.encodeToJsonElement(TimingEvent.serializer(), current.event).jsonObject, decode = ::decodeRace); if (pending == current) pending = null; pendingStore.deleteIfUnchanged(pendingKey, current); if (race?.id == current.raceId) nextRace?.let(::update) } catch (error: CancellationException) { throw error } catch (error: Throwable) { if (pending == current) { this.error = "计时记录暂未同步，已保留在此设备上。请联网后重试。"; val status = (error as? ClientError)?.status ?: 0; autoRetry = status == 0 || status >= 500; retryAfter = MonotonicClock.now() + 3000 } } finally { submitting = false }
    }

    // Distances outside 1..100000 only set an error; the returned result is attached to the race
    // only if the race has not changed during the request.
    suspend fun save(distance: Int) { val current = race; if (distance in 1..100000 && current != null) withBusy { val result = api.request("/api/rooms/$code/races/${current.id}/result", "POST", buildJsonObject { put("distance", distance) }, decode = ::decodeHistoryRecord); if (race?.id == current.id) update(race!!.copy(savedResult = SavedResult(result.distance, result.isPb, result.pbImprovementMs))) } else error = "请输入 1–100000 米的整数距离" }

    // Polls every 3000 ms while disconnected, every 500 ms during an active race, and every 1000
    // ms otherwise; any failure marks the room disconnected and not ready.
    private suspend fun pollLoop() {
        while (!stopped && coroutineContext.isActive) {
            try {
                processPoll(api.request("/api/rooms/$code/state", "POST", decode = { appJson.decodeFromJsonElement(RoomPoll.serializer(), it) }))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                connected = false
                ready = false
                Log.d("RunTickRoom", "Poll failed: ${error.message}")
            }
            val current = race
            delay(if (!connected) 3_000L else if (current?.active == true) 500L else 1_000L)
        }
    }

    private suspend fun processPoll(poll: RoomPoll) {
        connected = true
        ready = poll.ready
        members = poll.members
        // Lets roleSelection reconcile any optimistic pick with what the server now reports.
        roleSelection.receivedServerState(serverRole)
        _roleRevision.value = _roleRevision.value + 1
        val polledRace = poll.race
        // A poll with no race archives any pending event, since it can no longer be submitted to a
        // live race.
        if (polledRace != null) update(polledRace) else archivePending()
        // Room settings replace local stages only between races, while not busy and not editing,
        // so user edits are not overwritten.
        if (race?.active != true && !busy && !editingSettings) stages = poll.starterSettings
        // Resubmits the pending event from the poll loop once the retry delay has passed.
        if (pending != null && autoRetry && MonotonicClock.now() >= retryAfter) submit()
    }

    // Not reentrant: a call while busy returns without running the operation. Failures other than
    // cancellation become the error message.
    private suspend fun withBusy(operation: suspend () -> Unit) {
        if (busy) return
        busy = true; error = ""
        try { operation() } catch (error: CancellationException) { throw error } catch (error: Throwable) { this.error = error.message ?: "发生未知错误" } finally { busy = false }
    }

    // At most one event is captured until it is submitted. With localTime, at is a monotonic
    // instant converted to UTC through the snapshot; uncertainty is the snapshot's estimate plus
    // extra.
    private fun capture(kind: String, at: Double, clockSnapshot: ClockMapping, extra: Double = 0.0, localTime: Boolean = true) {
        if (pending != null) return
        val current = race ?: return
        autoRetry = true
        val event = TimingEvent(
            kind = kind,
            at = if (localTime) clockSnapshot.utcAt(at) else at,
            uncertaintyMs = clockSnapshot.estimatedUncertaintyMs + extra,
            monoNanos = MonotonicClock.nanosAt(at).toString(),
            deviceId = installationId,
            sessionId = current.id,
            syncServer = clockSnapshot.server,
            syncRttMs = clockSnapshot.avgRttMs,
            syncAgeMs = clockSnapshot.ageMs,
            syncOffsetMs = clockSnapshot.offsetMs,
            syncSource = clockSnapshot.syncSource,
        )
        // Published to pending before being persisted.
        val pendingEvent = PendingEvent(code, current.id, user.id, event).also { pending = it }
        // Keeps the last 200 captured events locally for diagnostics.
        val diagnostics = context.getSharedPreferences("runtick.eventDiagnostics", Context.MODE_PRIVATE)
        val existing = diagnostics.getString("events", null)
            ?.let { runCatching { Json.parseToJsonElement(it) as JsonArray }.getOrNull()?.toList() }
            ?: emptyList()
        val updated = existing + appJson.encodeToJsonElement(PendingEvent.serializer(), pendingEvent)
        diagnostics.edit().putString("events", JsonArray(updated.takeLast(200)).toString()).apply()
        // Persisted before the submit is launched, so the event can still be restored by init if
        // the submit never finishes.
        pendingStore.save(pendingKey, pendingEvent)
        scope.launch { submit() }
    }
}

/**
 * Shown when a starter plan is not three valid stages.
 */
private const val incompatiblePlan =
    "本轮发令设置超出 0～10 秒整数范围，暂无法发令。请重新创建房间并使用此范围设置。"
