/*
 * Holds app-wide session state for an Android client and exposes it as StateFlows, each mirrored
 * by a read/write property so callers can read and assign values directly. Sign-in paths (restore,
 * login) set up an APIClient, fetch the user, open any current room and start a background replay
 * of pending timing events. Random UUID tokens are replaced whenever a session or profile change
 * begins, and work that is still running compares the token it captured afterward to drop stale
 * results. clearSession resets everything for sign-out, and close cancels the coroutine scope for
 * good.
 */
package cc.runtick.app.services

import android.content.Context
import cc.runtick.app.BuildConfig
import cc.runtick.app.core.AppConfiguration
import cc.runtick.app.core.ClientError
import cc.runtick.app.core.TimingEvent
import cc.runtick.app.core.UpdateDecision
import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.core.decodeRace
import cc.runtick.app.core.decodeRoom
import cc.runtick.app.core.decodeUser
import cc.runtick.app.core.decodeVersionInfo
import cc.runtick.app.core.evaluateUpdate
import cc.runtick.app.network.APIClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AppModel(
    private val appContext: Context,
    store: PendingStore? = null,
    private val suppliedClient: APIClient? = null,
) {
    companion object {
        /**
         * One day in milliseconds: 24*60*60*1000 = 86,400,000. checkAppUpdate skips the request if
         * the last successful check is more recent than this.
         */
        private const val UpdateCheckIntervalMs = 24L * 60L * 60L * 1_000L
    }

    /**
     * Replaced on configure(reset = true). Identity comparisons (===) against a captured client
     * detect that the session changed while a request was suspended.
     */
    var api: APIClient? = null
        private set
    /**
     * Falls back to a SharedPreferences-backed store when no store is passed in.
     */
    private val pendingStore = store ?: SharedPreferencesPendingStore(appContext)
    private val _user = MutableStateFlow<User?>(null)
    val userFlow: StateFlow<User?> = _user
    private val _loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = _loading
    private val _lobbyReady = MutableStateFlow(false)
    val lobbyReadyFlow: StateFlow<Boolean> = _lobbyReady
    private val _error = MutableStateFlow("")
    val errorFlow: StateFlow<String> = _error
    private val _update = MutableStateFlow<UpdateDecision?>(null)
    val updateFlow: StateFlow<UpdateDecision?> = _update
    private val _room = MutableStateFlow<RoomModel?>(null)
    val roomFlow: StateFlow<RoomModel?> = _room
    private val _syncNotice = MutableStateFlow("")
    val syncNoticeFlow: StateFlow<String> = _syncNotice
    private val _syncingRecords = MutableStateFlow(false)
    val syncingRecordsFlow: StateFlow<Boolean> = _syncingRecords

    var user: User?
        get() = _user.value
        set(value) { _user.value = value }
    var loading: Boolean
        get() = _loading.value
        set(value) { _loading.value = value }
    var lobbyReady: Boolean
        get() = _lobbyReady.value
        set(value) { _lobbyReady.value = value }
    var error: String
        get() = _error.value
        set(value) { _error.value = value }
    var update: UpdateDecision?
        get() = _update.value
        set(value) { _update.value = value }
    var room: RoomModel?
        get() = _room.value
        set(value) { _room.value = value }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate starts
     * launched sync work without a dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var syncTask: Job? = null
    /**
     * Identifies the latest scheduled sync. A finishing task updates the flows only if its token
     * is still current.
     */
    private var syncGeneration = UUID.randomUUID()
    /**
     * Replaced by updateAvatar and clearSession, so a slower profile response captured under an
     * older value is discarded.
     */
    private var profileRevision = UUID.randomUUID()
    private var resolvingRoom = false

    /**
     * Creates a client only when none exists or a reset is requested, then loads its saved user.
     * The unauthorized callback captures this particular client and clears the session only while
     * it is still the active one, so a late 401 from a replaced client cannot sign out a newer
     * session.
     */
    private fun configure(reset: Boolean = false) {
        if (api == null || reset) {
            api = suppliedClient ?: APIClient(AppConfiguration.SERVER_URL, appContext)
        }
        user = api?.getSavedUser()
        val activeApi = api
        activeApi?.unauthorized = {
            if (api === activeApi) clearSession()
        }
    }

    suspend fun perform(block: suspend () -> Unit) {
        // A call made while another block is running is ignored, not queued. Cancellation is
        // rethrown so it propagates. Any other throwable becomes the error text, with a fallback
        // message when it has none, and loading is reset in every case.
        if (loading) return
        loading = true; error = ""
        try { block() } catch (exception: CancellationException) { throw exception } catch (throwable: Throwable) { error = throwable.message ?: "发生未知错误" } finally { loading = false }
    }

    /**
     * Because this runs inside perform, failures land in error instead of escaping. A 401 from the
     * me request is swallowed here, and every other ClientError is rethrown to perform.
     */
    suspend fun restore() = perform {
        configure()
        val session = api ?: return@perform
        try {
            user = session.request("/api/auth/me") { decodeUser(it) }
            user?.let(session::remember)
            openCurrentRoom()
            scheduleSync()
        } catch (error: ClientError) {
            if (error.status != 401) throw error
        }
    }

    suspend fun login(id: String, password: String) {
        // A blank ID or an empty password fails with status 0 before any network call. The
        // password is not trimmed.
        if (id.isBlank() || password.isEmpty()) throw ClientError(0, null, "请输入用户 ID 和密码")
        // The reset creates a fresh client, so the previous client's unauthorized callback no
        // longer matches api and does nothing.
        configure(reset = true)
        val session = api!!
        user = session.request("/api/auth/login", "POST", buildJsonObject { put("userId", id); put("password", password) }) { decodeUser(it) }
        user?.let(session::remember)
        openCurrentRoom()
        scheduleSync()
    }

    suspend fun updateAvatar(filename: String) {
        val session = api ?: throw ClientError(401, null, "请先登录")
        val signedInUser = user ?: throw ClientError(401, null, "请先登录")
        val revision = UUID.randomUUID()
        profileRevision = revision
        val updatedUser = session.request("/api/auth/avatar", "PATCH", buildJsonObject { put("avatar", filename) }) { decodeUser(it) }
        // Cancellation is checked first, then staleness. A stale response surfaces as a
        // CancellationException rather than as an error message.
        currentCoroutineContext().ensureActive()
        // Discard the response if the session or profile changed while the request was running.
        if (profileRevision != revision || api !== session || user?.id != signedInUser.id || updatedUser.id != signedInUser.id) throw CancellationException()
        user = updatedUser
        // Also patches the avatar of the member with the same loginId in the current room, if
        // there is one.
        room?.members = room?.members.orEmpty().map { member -> if (member.loginId == signedInUser.loginId) member.copy(avatar = updatedUser.avatar) else member }
        session.remember(updatedUser)
    }

    suspend fun refreshProfile() {
        val session = api ?: return
        val signedInUser = user ?: return
        // Captures the revision without replacing it, so an avatar update that starts meanwhile
        // wins and this refresh result is dropped silently.
        val revision = profileRevision
        val refreshedUser = session.request("/api/auth/me") { decodeUser(it) }
        if (profileRevision != revision || api !== session || user?.id != signedInUser.id || refreshedUser.id != signedInUser.id) return
        user = refreshedUser
        session.remember(refreshedUser)
    }

    suspend fun logout() {
        // A failed logout request only records the error text. The local session is cleared
        // regardless.
        try { api?.request("/api/auth/logout", "POST") {} } catch (exception: CancellationException) { throw exception } catch (exception: Throwable) { error = exception.message ?: "发生未知错误" }
        clearSession()
    }

    suspend fun enter(code: String? = null) {
        val session = api ?: return
        val signedInUser = user ?: return
        // A null code creates a new room. A non-null code must be exactly four characters accepted
        // by Char.isDigit: "0427" passes, while "427" and "04a7" fail.
        if (code != null && !code.all(Char::isDigit) || code != null && code.length != 4) throw ClientError(0, null, "房间号必须为 4 位数字")
        // lobbyReady is false while in a room and after clearSession, so entering stays blocked
        // until openCurrentRoom or leave sets it true.
        if (!lobbyReady) throw ClientError(0, null, "暂时无法确认房间状态，请重试恢复房间。")
        val createdRoom = session.request(if (code != null) "/api/rooms/$code/join" else "/api/rooms", "POST") { decodeRoom(it) }
        val roomModel = RoomModel(appContext, session, signedInUser, createdRoom.code, pendingStore)
        // The new room is published before start runs. Setting lobbyReady to false makes a second
        // enter throw.
        room = roomModel; lobbyReady = false
        roomModel.start()
    }

    suspend fun leave() {
        val session = api ?: return
        session.request("/api/rooms/leave", "POST") {}
        // Runs only after the server accepts the leave. If the request throws, the local room
        // stays open.
        room?.stop(); room = null; lobbyReady = true; scheduleSync()
    }

    suspend fun openCurrentRoom() {
        // An existing room is resumed rather than replaced. lobbyReady is set only when there is
        // no room.
        if (room != null) room?.resume() else lobbyReady = true
    }

    fun scheduleSync(showConfirmation: Boolean = false) {
        // Only one sync runs at a time. A call made during an active sync is dropped, including
        // its showConfirmation flag.
        if ((syncTask?.isActive == true) || user == null) return
        val generation = UUID.randomUUID()
        syncGeneration = generation
        _syncingRecords.value = true
        syncTask = scope.launch {
            try {
                replayPending()
                // The confirmation appears only if no newer sync or reset replaced this generation
                // and replayPending left the notice empty.
                if (syncGeneration == generation && showConfirmation && _syncNotice.value.isEmpty() && user != null) _syncNotice.value = "本机训练记录已同步。"
            } finally {
                // A superseded task leaves the syncing flag to the newer task or to clearSession.
                if (syncGeneration == generation) _syncingRecords.value = false
            }
        }
    }

    suspend fun replayPending() {
        val session = api ?: return
        val signedInUser = user ?: return
        TrainingSync.retry(appContext, session, signedInUser.id)
        // Keys are scoped by base URL without its trailing slash and by user ID. For example, base
        // "x/" and user 7 give the prefix "pending:x:7:".
        val prefix = "pending:${session.baseUrl.trimEnd('/')}:${signedInUser.id}:"
        for (key in pendingStore.keysWithPrefix(prefix)) {
            currentCoroutineContext().ensureActive()
            // Stops early if the client or user changed during an earlier request in the loop.
            if (api !== session || user?.id != signedInUser.id) return
            val pending = pendingStore.load(key) ?: continue
            // Skips an entry whose stored user differs, even though its key matched the prefix.
            if (pending.userId != signedInUser.id) continue
            try {
                session.request("/api/rooms/${pending.code}/races/${pending.raceId}/events", "POST", appJson.encodeToJsonElement(TimingEvent.serializer(), pending.event).jsonObject) { decodeRace(it) }
                pendingStore.deleteIfUnchanged(key, pending)
                // Clears the room's pending reference only if it is equal to the event just sent.
                if (room?.pending == pending) room?.pending = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (error: Throwable) {
                // Offline, unauthorized or server errors stop the replay; other client errors skip this event.
                val status = (error as? ClientError)?.status ?: 0
                // For example, a 409 keeps that event stored and moves on to the next key. Status
                // 0 (any non-ClientError), 401 or any 5xx ends the loop.
                if (status == 0 || status == 401 || status >= 500) break
            }
        }
        if (api === session && user?.id == signedInUser.id) {
            // Adds the entries left in both stores. For example, 2 stored events plus 1 counted by
            // TrainingSync gives 3, which is reported in the notice, while a total of zero clears
            // it.
            val remaining = pendingStore.keysWithPrefix(prefix).size + TrainingSync.count(appContext, session, signedInUser.id)
            _syncNotice.value = if (remaining == 0) "" else "有 $remaining 条训练记录尚未同步，已保留在此设备上。请联网后重试。"
        }
    }

    fun clearSession() {
        // New tokens make any running profile or sync work treat its result as stale.
        profileRevision = UUID.randomUUID()
        syncGeneration = UUID.randomUUID()
        syncTask?.cancel(); syncTask = null
        _syncNotice.value = ""; _syncingRecords.value = false
        room?.stop(); room = null; user = null; lobbyReady = false
        // The client object is kept and only its cookies are cleared, so a later configure without
        // reset reuses it.
        api?.clearCookies()
    }

    /**
     * Cancelling the scope is permanent for this instance.
     */
    fun close() { room?.stop(); syncTask?.cancel(); scope.cancel() }

    suspend fun checkAppUpdate() {
        val session = api ?: return
        val preferences = appContext.getSharedPreferences("runtick.update", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The timestamp is written only after a successful version fetch, so a failure is retried
        // on the next call instead of waiting a day.
        if (now - preferences.getLong("lastCheckAt", 0L) < UpdateCheckIntervalMs) return
        // Any failure other than cancellation yields null, which also clears an update decision
        // shown earlier.
        update = runCatching {
            val info = session.request("/api/app/version?platform=android") { decodeVersionInfo(it) }
            preferences.edit().putLong("lastCheckAt", now).apply()
            evaluateUpdate(BuildConfig.VERSION_CODE, info)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    fun dismissUpdate() { update = null }
}

/**
 * Builds a JSON object holding an event's kind, its time and its uncertainty in milliseconds.
 */
private fun eventBody(kind: String, at: Double, uncertaintyMs: Double): JsonObject = buildJsonObject {
    put("kind", kind)
    put("at", at)
    put("uncertaintyMs", uncertaintyMs)
}
