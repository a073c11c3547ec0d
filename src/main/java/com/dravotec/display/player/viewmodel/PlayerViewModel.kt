/*
 * Runs a display player's screen state and its exchange with the backend. Boot reads the stored
 * device code and cached playlist, registers for a token if none is stored, fetches the playlist
 * and starts a 60-second polling loop. Each tick checks for app updates, checks for playlist
 * changes and sends a heartbeat whose reply can carry remote commands. The UI observes the screen
 * and online flows and calls advance or reportMediaFailure as items end, while a separate watchdog
 * restarts playback when advance stops arriving. PlayerStore holds the persistent state every path
 * shares (token, device code, playlist version, last error and command result), and lastProgressMs
 * is shared by advance, the watchdog and playlist loading.
 */
package com.dravotec.display.player.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravotec.display.player.BuildConfig
import com.dravotec.display.player.api.ApiClient
import com.dravotec.display.player.api.PlayerApi
import com.dravotec.display.player.api.models.AppUpdateResponse
import com.dravotec.display.player.api.models.CommandResultRequest
import com.dravotec.display.player.api.models.DeviceEventRequest
import com.dravotec.display.player.api.models.HeartbeatRequest
import com.dravotec.display.player.api.models.PlaylistResponse
import com.dravotec.display.player.api.models.RegisterRequest
import com.dravotec.display.player.api.models.RemoteCommand
import com.dravotec.display.player.cache.MediaCache
import com.dravotec.display.player.data.PlayerStore
import com.dravotec.display.player.playback.media
import com.dravotec.display.player.screenshot.ScreenshotRegistry
import com.dravotec.display.player.ui.collectLayoutMedia
import com.dravotec.display.player.updates.UpdateDownloader
import com.dravotec.display.player.updates.UpdateInstaller
import com.dravotec.display.player.util.Logger
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Every loop and request here is launched in viewModelScope, so all of them are cancelled when the
 * ViewModel is cleared.
 */
class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    private val store = PlayerStore(app)
    /**
     * Internal rather than private, so other code in the module can reach the same cache instance.
     */
    internal val mediaCache = MediaCache(app)
    private val updateDownloader = UpdateDownloader(app)
    private val updateInstaller = UpdateInstaller(app)
    private val logger = Logger("ViewModel")
    /**
     * Holds the single polling loop; startPolling cancels any previous one before replacing it.
     */
    private var pollJob: Job? = null
    /**
     * Starts at 0 and is kept only in memory, so the first tick after each process start always
     * runs the update check, because now - 0 exceeds the interval.
     */
    private var lastUpdateCheckMs: Long = 0L
    /**
     * One hour; minimum gap between automatic update checks made by tick.
     */
    private val UPDATE_INTERVAL_MS = 3_600_000L
    /** After an install attempt, don't auto-retry the same version for 12h. */
    private val UPDATE_RETRY_BACKOFF_MS = 43_200_000L

    /**
     * Stays Booting until boot picks Setup, cached content, Waiting or Disabled.
     */
    private val _screen = MutableStateFlow<PlayerScreen>(PlayerScreen.Booting)
    val screen: StateFlow<PlayerScreen> = _screen.asStateFlow()

    /**
     * Assumed online until a callback reports a loss, so network_restored is only sent after a
     * network_lost.
     */
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** The callback that [watchConnectivity] registers; unregistered in [onCleared]. */
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /** Wall-clock timestamp of the last playback progress — watchdog input. */
    @Volatile private var lastProgressMs: Long = 0L

    /**
     * The idle clock is set at construction, so the watchdog's first check measures from here
     * rather than from 0; that check comes 60 s later, after this line has run.
     */
    init {
        watchConnectivity()
        viewModelScope.launch { boot() }
        startStallWatchdog()
        lastProgressMs = System.currentTimeMillis()
    }

    /**
     * A getter rather than a stored value, so every call uses the store's current base URL; the
     * token is passed as a lambda, so whatever reads it gets store.token as it is at that moment.
     */
    private val api: PlayerApi
        get() = ApiClient.get(store.apiBaseUrl) { store.token }

    /**
     * Fire-and-forget event report to the backend. Errors are swallowed so
     * telemetry can't destabilize playback.
     */
    private fun reportEvent(type: String, message: String? = null, metadata: Map<String, Any?>? = null) {
        viewModelScope.launch {
            runCatching {
                // Instant.toString yields an ISO-8601 UTC timestamp, which is sent as the event
                // time.
                api.event(DeviceEventRequest(type, message, metadata, Instant.now().toString()))
            }
        }
    }

    /**
     * Liveness watchdog. While in [PlayerScreen.Playing], if no media advance
     * has happened for too long the player is considered frozen; emit
     * `player_recovered` and recycle the presentation engine by rebuilding
     * [PlayerScreen.Playing] at cursor 0. Runs independently of the
     * heartbeat loop so a stuck tick can't mask a stuck player.
     */
    private fun startStallWatchdog() {
        viewModelScope.launch {
            // Checked once a minute, so recovery happens at the first check where idle reaches 5
            // minutes, at most about one minute after the threshold is crossed.
            val stallThresholdMs = 5 * 60_000L
            while (true) {
                delay(60_000L)
                // Setup, Waiting, Disabled, Updating and Booting screens are never recovered; the
                // loop just waits for the next minute.
                val current = _screen.value as? PlayerScreen.Playing ?: continue
                val idle = System.currentTimeMillis() - lastProgressMs
                // An empty sequence has nothing to restart, so it is skipped even when idle is
                // long.
                if (idle < stallThresholdMs || current.sequence.isEmpty()) continue
                logger.warn("Playback stalled ${idle / 1000}s — recovering")
                reportEvent(
                    "player_recovered",
                    "Stalled ${idle / 1000}s — engine restart",
                    mapOf("stalled_ms" to idle),
                )
                // Resets to the first item (a new state even when the cursor is already 0) and
                // restarts the idle clock, so another recovery needs a further full threshold of
                // no progress.
                _screen.value = current.copy(cursor = 0, restarts = current.restarts + 1)
                lastProgressMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * Runs from init and from completeSetup. With no device code it ends in Setup; otherwise it
     * reports the boot, shows cached content, registers when no token is stored, fetches the
     * playlist and starts polling.
     */
    private suspend fun boot() {
        // Taken before any store reads, so the time spent reading counts toward the splash hold.
        val bootStartedAt = System.currentTimeMillis()
        val code = store.deviceCode
        if (code.isNullOrBlank()) {
            // The splash is held even on the Setup path, so Setup never appears sooner than the
            // hold after boot starts.
            holdSplash(bootStartedAt)
            _screen.value = PlayerScreen.Setup
            return
        }

        // Report the boot with the running build in the metadata.
        // Fire-and-forget so it can't block boot.
        reportEvent(
            type = "player_started",
            message = "Android Player boot",
            metadata = mapOf(
                "version_name" to BuildConfig.VERSION_NAME,
                "version_code" to BuildConfig.VERSION_CODE,
            ),
        )

        // Show cached content immediately so signage stays alive offline / while refreshing.
        val cached = store.loadCachedPlaylist()
        // Holding after the cache load lets the load overlap the splash wait instead of adding to
        // it.
        holdSplash(bootStartedAt)
        if (cached != null) {
            // Applied only locally: the cached payload is not saved again, no playlist_loaded
            // event is sent and no cache warming starts.
            applyPayloadLocally(cached)
        }

        // The token is persisted, so a device that registered earlier skips registration on later
        // boots.
        if (store.token.isNullOrBlank()) {
            val registered = doRegister(code)
            if (!registered) {
                // Keep whatever we have (Waiting from cache, or Setup) — don't clobber cached content.
                if (_screen.value is PlayerScreen.Booting) _screen.value = PlayerScreen.Setup
                // Polling starts even after a failed registration, but tick returns at once while
                // the token is blank and nothing in it retries registration; only completeSetup or
                // a new boot tries again.
                startPolling()
                return
            }
        }

        // The playlist is fetched once here; the first polling tick follows 60 s later.
        fetchPlaylist()
        startPolling()
    }

    fun completeSetup(deviceCode: String, apiBaseUrl: String) {
        viewModelScope.launch {
            store.deviceCode = deviceCode.trim()
            store.apiBaseUrl = apiBaseUrl.trim().ifBlank {
                "https://signage.example/backend/public/api/"
            }.let { if (it.startsWith("http://") || it.startsWith("https://")) it else "https://signage.example/backend/public/api/" }
            // Runs before boot, which registers again only if the stored token ends up blank.
            store.resetForReregister()
            // Set to Booting so that a failed registration inside boot turns the screen into Setup
            // rather than leaving old content up.
            _screen.value = PlayerScreen.Booting
            boot()
        }
    }

    fun resetDevice() {
        viewModelScope.launch {
            // Polling is stopped first, so no new tick starts while the cache and store are being
            // cleared.
            stopPolling()
            mediaCache.clearAll()
            store.clearAll()
            _screen.value = PlayerScreen.Setup
        }
    }

    /** Advance to the next item in the sequence and report what started. */
    fun advance() {
        // The cursor wraps around: with 3 items, cursor 2 moves to 0. Any other screen, or an
        // empty sequence, is returned unchanged.
        _screen.update { s ->
            if (s !is PlayerScreen.Playing || s.sequence.isEmpty()) s
            else s.copy(cursor = (s.cursor + 1) % s.sequence.size)
        }
        // Refreshed even when the screen is not Playing; the watchdog only reads it while Playing.
        lastProgressMs = System.currentTimeMillis()
        // Fire a `media_started` / `template_started` event for the backend
        // Events timeline. Metadata carries enough to tie the row back to a
        // playlist item.
        val current = _screen.value as? PlayerScreen.Playing ?: return
        // Read after the update, so the event describes the item that has just started, not the
        // one that finished.
        when (val item = current.sequence.getOrNull(current.cursor)) {
            is com.dravotec.display.player.playback.PlayItem.Media -> {
                val media = item.content
                reportEvent(
                    type = "media_started",
                    message = media.url.substringAfterLast('/'),
                    metadata = mapOf(
                        "media_id" to media.id,
                        "media_type" to media.type,
                        "cursor" to current.cursor,
                    ),
                )
            }
            is com.dravotec.display.player.playback.PlayItem.Template -> {
                reportEvent(
                    type = "template_started",
                    message = "Template ${item.templateId}",
                    metadata = mapOf(
                        "template_id" to item.templateId,
                        "cursor" to current.cursor,
                    ),
                )
            }
            else -> Unit
        }
    }

    /** Player surfaces report terminal playback failures through here so they
     *  land in the Events timeline alongside `media_started`. */
    fun reportMediaFailure(message: String) {
        // Ignored outside Playing, since there is no current item to blame or advance past.
        val current = _screen.value as? PlayerScreen.Playing ?: return
        val item = current.sequence.getOrNull(current.cursor)
        // When the item has no media, media_id and media_type are sent as null and only the cursor
        // identifies it.
        val media = item?.media
        reportEvent(
            type = "media_failed",
            message = message,
            metadata = mapOf(
                "media_id" to media?.id,
                "media_type" to media?.type,
                "cursor" to current.cursor,
            ),
        )
        // Advancing skips the failed item, so the timeline shows media_failed followed by
        // media_started for the next item.
        advance()
    }

    // ------------------------------------------------------------------------

    private suspend fun doRegister(deviceCode: String): Boolean {
        // Returns true only for a successful response that carries a token; the token is stored
        // and lastError cleared. All other outcomes store an error text and return false.
        return try {
            val res = api.register(RegisterRequest(deviceCode, BuildConfig.VERSION_NAME))
            val token = res.body()?.token
            if (res.isSuccessful && token != null) {
                store.token = token
                store.lastError = null
                true
            } else {
                // 404 gets its own message; any other code, e.g. 500, becomes "register: HTTP
                // 500".
                store.lastError = when (res.code()) {
                    404 -> "Device code not provisioned"
                    else -> "register: HTTP ${res.code()}"
                }
                false
            }
        } catch (t: Throwable) {
            logger.warn("register failed: ${t.message}")
            store.lastError = "register: ${t.message}"
            false
        }
    }

    /**
     * Reads the 403 body and turns it into a Disabled state. Returns the gate
     * reason, if any. Always sets [PlayerScreen.Disabled]. Never forces a re-register.
     */
    private fun handleGate(res: Response<*>, source: String): String? {
        // Reading the error body can throw, so a failed read yields null and the gate is parsed
        // from null.
        val raw = runCatching { res.errorBody()?.string() }.getOrNull()
        val gate = ApiClient.parseGateError(raw)
        val reason = gate?.reason
        _screen.value = PlayerScreen.Disabled(reason)
        // Builds text like "403 (heartbeat) — reason — message", leaving out each part that is
        // null.
        store.lastError = buildString {
            append("403 ($source)")
            reason?.let { append(" — ").append(it) }
            gate?.message?.let { append(" — ").append(it) }
        }
        logger.warn("Content gate: ${store.lastError}")
        return reason
    }

    private val splashHoldMs = 2_000L

    /** Keep the splash up for at least [splashHoldMs] since [startedAt]. */
    private suspend fun holdSplash(startedAt: Long) {
        // A zero or negative remainder skips the delay, so a slow boot adds no further wait.
        val elapsed = System.currentTimeMillis() - startedAt
        if (elapsed < splashHoldMs) delay(splashHoldMs - elapsed)
    }

    /**
     * Needs both a device code and a token, else it does nothing. Called from boot, tick and the
     * clear_cache and force_refresh commands; every failure is recorded in lastError and never
     * thrown.
     */
    private suspend fun fetchPlaylist() {
        val code = store.deviceCode ?: return
        if (store.token.isNullOrBlank()) return
        try {
            val res = api.playlist(code)
            when {
                res.code() in 200..299 -> {
                    // A 2xx reply without a body leaves the screen and lastError as they were.
                    val body = res.body() ?: return
                    applyPayload(body)
                    store.lastError = null
                }
                res.code() == 401 -> {
                    // Token invalid — do NOT wipe the token or re-register. Keep cached content.
                    store.lastError = "401 — token invalid (manual reset required)"
                    logger.warn("playlist 401 — keeping cached content")
                }
                // The 403 body switches the screen to Disabled, which stays until a later payload
                // is applied.
                res.code() == 403 -> handleGate(res, "playlist")
                else -> store.lastError = "playlist: HTTP ${res.code()}"
            }
        } catch (t: Throwable) {
            logger.warn("playlist failed: ${t.message}")
            store.lastError = "playlist: ${t.message}"
        }
    }

    /** Persist, warm, and display a fresh payload. */
    private suspend fun applyPayload(payload: PlaylistResponse) {
        // Saved before display, so the next boot can show it even without a network.
        store.saveCachedPlaylist(payload)
        // This stored version is what tick compares with the check-update reply to decide whether
        // to fetch again.
        store.playlistVersion = payload.version
        store.lastSync = Instant.now().toString()
        applyPayloadLocally(payload)
        // Resets the idle clock so the watchdog counts from the new playlist, not from earlier
        // progress.
        lastProgressMs = System.currentTimeMillis()
        reportEvent(
            type = "playlist_loaded",
            message = "Version ${payload.version}, ${payload.flat_playlist?.size ?: 0} items",
            metadata = mapOf("version" to payload.version, "item_count" to (payload.flat_playlist?.size ?: 0)),
        )

        // Warm the cache off the critical path.
        val media = com.dravotec.display.player.playback.Sequence.media(payload) +
            collectLayoutMedia(payload.layouts)
        // Media without a checksum are left out of the active set.
        val active = media.mapNotNull { it.checksum }.toSet()
        // Launched separately, so applyPayload returns without waiting for cache resolution.
        viewModelScope.launch {
            resolveAndEvict(media, active)
        }
    }

    private fun applyPayloadLocally(payload: PlaylistResponse) {
        // A disabled device wins over any content in the payload.
        if (payload.device?.status == "disabled") { _screen.value = PlayerScreen.Disabled("device_disabled"); return }
        val sequence = com.dravotec.display.player.playback.Sequence.build(payload)
        _screen.value = when {
            // Playing needs both items and a playlist group; e.g. a payload with items but no
            // group shows Waiting. Playing always starts at cursor 0.
            sequence.isNotEmpty() && payload.playlist_group != null -> PlayerScreen.Playing(sequence, 0)
            else -> PlayerScreen.Waiting
        }
    }

    /** Poll the backend every 60 seconds. */
    private fun startPolling() {
        // Cancelling first keeps repeated boots, such as from completeSetup, from stacking loops.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                // The delay comes before the tick, so the first poll is 60 s after polling starts.
                delay(60_000L)
                tick()
            }
        }
    }

    private fun stopPolling() { pollJob?.cancel(); pollJob = null }

    /**
     * Runs three steps in order: the hourly app-update check, the playlist check and the
     * heartbeat. A failure in the first two is logged and the tick goes on; a failed heartbeat
     * request ends the tick.
     */
    private suspend fun tick() {
        val code = store.deviceCode ?: return
        if (store.token.isNullOrBlank()) return

        // Self-update: check app-update once per hour; failures are logged and the tick continues.
        val updNow = System.currentTimeMillis()
        if (updNow - lastUpdateCheckMs >= UPDATE_INTERVAL_MS) {
            // Recorded before the check, so a check that throws still waits a full hour before the
            // next try.
            lastUpdateCheckMs = updNow
            runCatching { autoCheckForForceUpdate() }
                .onFailure { logger.warn("app-update check failed: ${it.message}") }
        }

        // Only the request is guarded; fetchPlaylist runs when force_refresh is set or the version
        // differs from the stored one, e.g. stored 12 and reply 13.
        runCatching { api.checkUpdate(code) }.onSuccess { res ->
            when {
                res.code() in 200..299 -> {
                    val body = res.body() ?: return@onSuccess
                    if (body.force_refresh || body.version != store.playlistVersion) fetchPlaylist()
                }
                // Only recorded; the token is not wiped and no re-registration happens.
                res.code() == 401 -> store.lastError = "401 (check-update)"
                res.code() == 403 -> handleGate(res, "check-update")
                else -> store.lastError = "check-update: HTTP ${res.code()}"
            }
        }.onFailure { logger.warn("check-update failed: ${it.message}") }

        val heartbeatRes = runCatching {
            val fs = getApplication<Application>().filesDir
            // A size of 0 becomes null, and used storage is sent only when both totals are known.
            val total = fs.totalSpace.takeIf { it > 0 }
            val free = fs.freeSpace.takeIf { it > 0 }
            val used = if (total != null && free != null) total - free else null
            // Null outside Playing, so no current media id or name is sent then.
            val current = (_screen.value as? PlayerScreen.Playing)
                ?.let { it.sequence.getOrNull(it.cursor) }
                ?.media
            // Sends "updating" while an update shows the Updating screen: from its download until
            // the app is replaced, not after a failed or skipped attempt.
            val updateStatus = if (_screen.value is PlayerScreen.Updating) "updating" else null
            api.heartbeat(
                HeartbeatRequest(
                    device_code = code,
                    playlist_version = store.playlistVersion,
                    app_version = BuildConfig.VERSION_NAME,
                    player_type = "android",
                    storage_used = used,
                    storage_total = total,
                    current_media_id = current?.id,
                    current_media_name = current?.url?.substringAfterLast('/'),
                    last_sync_at = store.lastSync,
                    app_version_code = BuildConfig.VERSION_CODE,
                    update_channel = "stable",
                    update_status = updateStatus,
                )
            )
        }
        // On a network failure no heartbeat time is stored and no commands are processed this
        // tick.
        val res = heartbeatRes.getOrElse { logger.warn("heartbeat failed: ${it.message}"); return }
        when {
            res.code() in 200..299 -> {
                store.lastHeartbeat = Instant.now().toString()
                val body = res.body()
                // A required refresh happens before any commands in the same reply run.
                if (body?.refresh_required == true) fetchPlaylist()
                // Commands run inside tick, so the polling loop waits for the whole batch before
                // its next delay.
                body?.commands?.takeIf { it.isNotEmpty() }?.let { handleCommands(it) }
            }
            res.code() == 403 -> handleGate(res, "heartbeat")
            res.code() == 401 -> store.lastError = "401 (heartbeat)"
            else -> store.lastError = "heartbeat: HTTP ${res.code()}"
        }
    }

    // -------- Commands --------

    private suspend fun handleCommands(commands: List<RemoteCommand>) {
        // Commands run sequentially. Any command that needs the Activity restarted
        // sets `restartAfter`, which fires after the batch.
        var restartAfter = false
        // A command that throws is turned into a failed outcome, so later commands in the batch
        // still run.
        for (cmd in commands) {
            val outcome = try { execute(cmd) } catch (t: Throwable) {
                CmdOutcome(status = "failed", message = "Unhandled: ${t.message}")
            }
            // Only the most recent command and its result are kept in the store.
            store.lastCommand = "${cmd.command} (#${cmd.id})"
            store.lastCommandResult = outcome.status + (outcome.message?.let { " — $it" } ?: "")
            runCatching {
                // A failed result report is logged and not retried.
                api.commandResult(CommandResultRequest(cmd.id, outcome.status, outcome.message))
            }.onFailure { logger.warn("command-result ${cmd.id} failed: ${it.message}") }
            if (outcome.restartAfter) restartAfter = true
        }
        // The relaunch waits until every result in the batch has been reported, and happens once
        // even if several commands asked for it.
        if (restartAfter) relaunchActivity()
    }

    /**
     * restartAfter defaults to false; only restart_player sets it.
     */
    private data class CmdOutcome(val status: String, val message: String?, val restartAfter: Boolean = false)

    /**
     * restart_player does no work here; handleCommands acts on its restartAfter flag.
     * install_update is treated as admin-requested, so it skips the cool-down.
     */
    private suspend fun execute(cmd: RemoteCommand): CmdOutcome = when (cmd.command) {
        "restart_player" -> CmdOutcome("completed", "Restarting player", restartAfter = true)
        "clear_cache" -> {
            // Clearing before the fetch means the reloaded playlist is warmed into an empty cache.
            mediaCache.clearAll()
            fetchPlaylist()
            CmdOutcome("completed", "Cache cleared and playlist reloaded")
        }
        "request_screenshot" -> takeScreenshot()
        "install_update" -> performUpdate(null, adminRequested = true)
        "force_refresh" -> { fetchPlaylist(); CmdOutcome("completed", "Playlist reloaded") }
        else -> CmdOutcome("failed", "Unknown command: ${cmd.command}")
    }

    // -------- Auto-update --------

    /**
     * Hourly check from [tick]. Auto-installs only when the backend marks the
     * release `force_update`; other releases wait for a manual install.
     */
    private suspend fun autoCheckForForceUpdate() {
        // A non-2xx reply or empty body ends the check quietly, without touching lastError.
        val res = api.appUpdate()
        if (!res.isSuccessful) return
        val info = res.body() ?: return
        if (!info.update_available || !info.force_update) return
        logger.info("Force update available — version ${info.version_name}")
        // Only forced updates reach this point, and they still pass through the version check and
        // cool-down in performUpdate.
        val outcome = performUpdate(info)
        store.lastCommand = "install_update (auto)"
        store.lastCommandResult = outcome.status + (outcome.message?.let { " — $it" } ?: "")
    }

    /**
     * Downloads, verifies and installs an app update. Uses [prefetched] info
     * when given; otherwise asks the backend. [adminRequested] bypasses the
     * retry cool-down.
     */
    private suspend fun performUpdate(
        prefetched: AppUpdateResponse? = null,
        adminRequested: Boolean = false,
    ): CmdOutcome {
        // Fetching throws or returning no body both give a failed outcome.
        val info = prefetched ?: runCatching { api.appUpdate().body() }.getOrNull()
            ?: return CmdOutcome("failed", "Update check failed")
        if (!info.update_available) return CmdOutcome("completed", "No update available")
        val downloadUrl = info.download_url
        // A release without a download URL is reported as completed with no update, not as a
        // failure.
        if (downloadUrl.isNullOrBlank()) return CmdOutcome("completed", "No update available")
        // Skip releases that are not newer than the running build.
        val currentCode = BuildConfig.VERSION_CODE
        // A missing version code becomes 0, which skips both the version check and the cool-down.
        // With the running code at 42, incoming 42 is ignored and 43 proceeds.
        val incomingCode = info.version_code ?: 0
        if (incomingCode > 0 && incomingCode <= currentCode) {
            logger.info("Ignoring update $incomingCode: already on $currentCode")
            return CmdOutcome("completed", "Already on version code $currentCode")
        }
        // Repeated automatic attempts at the same version are throttled by a
        // cool-down. Admin-requested updates always bypass the cool-down.
        val now = System.currentTimeMillis()
        // Only a repeat of the same version code within the 12 h window is blocked; a newer code
        // starts at once.
        if (!adminRequested && incomingCode > 0 &&
            store.lastUpdateAttemptCode == incomingCode &&
            (now - store.lastUpdateAttemptAt) < UPDATE_RETRY_BACKOFF_MS
        ) {
            // Example: an attempt 2 h ago leaves (43,200,000 - 7,200,000) / 60,000 = 600 minutes.
            val minutes = (UPDATE_RETRY_BACKOFF_MS - (now - store.lastUpdateAttemptAt)) / 60_000
            return CmdOutcome(
                "failed",
                "Version $incomingCode already attempted; retrying in $minutes min",
            )
        }
        // Recorded before downloading, so a failed download still starts the cool-down for this
        // version.
        store.lastUpdateAttemptCode = incomingCode
        store.lastUpdateAttemptAt = now
        store.lastCommandResult = "updating"

        // Saved so a failed download or install can put the earlier screen back, including a
        // Playing cursor.
        val previousScreen = _screen.value
        _screen.value = PlayerScreen.Updating(info.version_name, "Downloading update", 0f)
        val apkFile = runCatching {
            // Each progress report replaces the Updating screen with the new fraction.
            updateDownloader.downloadAndVerify(
                url = downloadUrl,
                expectedChecksum = info.checksum,
                expectedSize = info.file_size,
            ) { p -> _screen.value = PlayerScreen.Updating(info.version_name, "Downloading update", p) }
        }.getOrElse {
            store.lastError = "Download/verify failed: ${it.message}"
            _screen.value = previousScreen
            return CmdOutcome("failed", "Download failed: ${it.message}")
        }

        // Progress is null while installing, as no fraction is reported for this phase.
        _screen.value = PlayerScreen.Updating(info.version_name, "Installing", null)
        val installResult = updateInstaller.install(apkFile)
        // On success the Updating screen stays up and no relaunch is requested.
        return if (installResult.isSuccess) {
            CmdOutcome("completed", "Install session committed for v${info.version_name}", false)
        } else {
            store.lastError = "Install failed: ${installResult.exceptionOrNull()?.message}"
            _screen.value = previousScreen
            CmdOutcome("failed", "Install failed: ${installResult.exceptionOrNull()?.message}")
        }
    }

    private suspend fun takeScreenshot(): CmdOutcome {
        // No registered capturer and a null capture each give their own failed outcome before any
        // upload.
        val capturer = ScreenshotRegistry.get() ?: return CmdOutcome(
            "failed", "Capturer not registered (Activity not visible)",
        )
        val bytes = capturer.captureJpeg() ?: return CmdOutcome(
            "failed", "Capture returned null — content may use a protected surface",
        )
        return runCatching {
            val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            // Uploaded as multipart field "image" with the file name "latest.jpg".
            val part = MultipartBody.Part.createFormData("image", "latest.jpg", body)
            val res = api.screenshot(part)
            if (res.isSuccessful) CmdOutcome("completed", "Uploaded ${bytes.size} bytes")
            else CmdOutcome("failed", "Upload HTTP ${res.code()}")
        }.getOrElse { CmdOutcome("failed", "Upload error: ${it.message}") }
    }

    private fun relaunchActivity() {
        val ctx = getApplication<Application>()
        // With no launch intent for this package, nothing happens.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        // NEW_TASK is needed to start an Activity from the application context, and CLEAR_TASK
        // clears the existing task before the new one starts.
        launch.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or
            android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(launch)
    }

    // -------- Connectivity --------

    private fun watchConnectivity() {
        // Without a ConnectivityManager no callback is registered and online stays true.
        val cm = getApplication<Application>()
            .getSystemService(android.net.ConnectivityManager::class.java) ?: return
        // A failed registration is ignored, leaving connectivity unmonitored.
        runCatching {
            cm.registerNetworkCallback(
                android.net.NetworkRequest.Builder()
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                object : android.net.ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: android.net.Network) {
                        // onAvailable can fire for each network; the restored event is sent only
                        // on a change from offline to online.
                        val wasOffline = !_online.value
                        _online.value = true
                        if (wasOffline) reportEvent("network_restored")
                    }
                    override fun onLost(network: android.net.Network) {
                        // Every onLost marks the device offline and sends network_lost.
                        _online.value = false
                        reportEvent("network_lost")
                    }
                }.also { networkCallback = it },
            )
        }
    }

    /**
     * Only the network callback needs undoing here; coroutines end with viewModelScope.
     */
    override fun onCleared() {
        // Like the registration, a failing call (e.g. never registered) is ignored.
        networkCallback?.let { cb ->
            runCatching {
                getApplication<Application>().getSystemService(android.net.ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(cb)
            }
        }
    }

    // -------- Public helpers for UI --------

    /** Fetch the latest update metadata from the backend without acting on it. */
    suspend fun fetchUpdateInfo(): AppUpdateResponse? =
        runCatching { api.appUpdate().body() }.getOrNull()

    /**
     * True when [info] describes a downloadable, **strictly newer** release
     * than the build currently running.
     */
    fun isNewer(info: AppUpdateResponse?): Boolean {
        // A missing version code, no available update or a blank download URL all give false. With
        // the running code at 42, incoming 43 gives true and 42 gives false.
        if (info == null) return false
        val incoming = info.version_code ?: return false
        if (!info.update_available) return false
        if (info.download_url.isNullOrBlank()) return false
        val currentCode = BuildConfig.VERSION_CODE
        return incoming > currentCode
    }

    /** Manually requested update; bypasses the retry cool-down. */
    fun installUpdateNow(info: AppUpdateResponse? = null) {
        viewModelScope.launch {
            // Manual installs bypass the cool-down, and the outcome is stored as a manual install.
            val outcome = performUpdate(info, adminRequested = true)
            store.lastCommand = "install_update (manual)"
            store.lastCommandResult = outcome.status + (outcome.message?.let { " — $it" } ?: "")
        }
    }

    suspend fun diagnosticsSnapshot(): Diagnostics {
        // The device name comes from the cached playlist rather than a live request, and
        // tokenStatus shows only whether a token is present.
        val cacheStats = mediaCache.stats()
        val cached = store.loadCachedPlaylist()
        val currentScreen = _screen.value
        // Shown as "type: file", e.g. "video: intro.mp4"; null outside Playing or for items
        // without media.
        val currentContent = when (currentScreen) {
            is PlayerScreen.Playing ->
                currentScreen.sequence.getOrNull(currentScreen.cursor)
                    ?.media
                    ?.let { "${it.type}: ${it.url.substringAfterLast('/')}" }
            else -> null
        }
        return Diagnostics(
            appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            deviceCode = store.deviceCode,
            deviceName = cached?.device?.device_name,
            tokenStatus = if (store.token.isNullOrBlank()) "missing" else "ok",
            playlistVersion = store.playlistVersion,
            lastSync = store.lastSync,
            lastHeartbeat = store.lastHeartbeat,
            online = _online.value,
            cachedMediaCount = cacheStats.count,
            cachedMediaBytes = cacheStats.bytes,
            currentMedia = currentContent,
            apiBaseUrl = store.apiBaseUrl,
            lastError = store.lastError,
            lastCommand = store.lastCommand,
            lastCommandResult = store.lastCommandResult,
        )
    }
}
