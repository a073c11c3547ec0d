/*
 * Robolectric tests of PlayerViewModel without any UI: registration, playlist order and event
 * reports, the checksum-based media cache and offline start, the sync loop with version checks and
 * heartbeat commands, the disabled gate, network callbacks and stall recovery. boot() builds the
 * model after the backend and store have been seeded, moves the looper past the 2 s splash and
 * waits for a screen predicate. Each advance(60_000) runs a minute of looper time so the timed
 * sync work falls due. Events are checked by pulling event_type out of the /api/events bodies.
 */
package com.dravotec.display.player.viewmodel

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravotec.display.player.FakeBackend
import com.dravotec.display.player.advance
import com.dravotec.display.player.data.PlayerStore
import com.dravotec.display.player.playback.media
import com.dravotec.display.player.sha256
import com.dravotec.display.player.waitUntil
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(AndroidJUnit4::class)
class PlayerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = FakeBackend()

    @After fun stop() = backend.server.shutdown()

    /** Boots a view model through the splash and waits until the boot fetch has been answered. */
    private fun boot(until: (PlayerScreen) -> Boolean = { it is PlayerScreen.Playing }) =
        PlayerViewModel(app).also { vm -> advance(2_000); waitUntil { until(vm.screen.value) } }

    /**
     * The cast throws if the screen is not Playing; items without media give null ids.
     */
    private fun ids(vm: PlayerViewModel) = (vm.screen.value as PlayerScreen.Playing).sequence.map { it.media?.id }

    /**
     * The !! fails the test if an event body has no event_type.
     */
    private fun events() = backend.bodies("/api/events").map { Regex("\"event_type\":\"(\\w+)\"").find(it)!!.groupValues[1] }

    /**
     * Plain-text bodies "png" + id, so their SHA-256 can be computed in the test.
     */
    private fun serveMedia(vararg ids: Long) = ids.forEach { backend.answer("/media/$it.png", "png$it") }

    /**
     * With no /api/register answer the server returns 404; the model stays on Setup with "Device
     * code not provisioned" and no token.
     */
    @Test fun registrationStoresTheTokenOrStaysOnSetupWithTheError() {
        val store = PlayerStore(app).apply { deviceCode = "DEV1"; apiBaseUrl = backend.baseUrl }
        // Waits for the error too, since Setup may already show before register has been answered.
        val vm = boot { it == PlayerScreen.Setup && store.lastError != null }
        assertEquals("Device code not provisioned", store.lastError)
        assertEquals(null, store.token)
        assertTrue("\"device_code\":\"DEV1\"" in backend.bodies("/api/register").single())

        backend.answer("/api/register", """{"success":true,"device":null,"token":"T1","server_time":null,"message":null}""")
        backend.answer("/api/playlist", backend.playlist(1, backend.image(1)))
        // The code is given padded with spaces; the fetch below shows it trimmed to DEV1.
        vm.completeSetup(" DEV1 ", backend.baseUrl)
        advance(2_000)
        waitUntil { vm.screen.value is PlayerScreen.Playing }
        assertEquals("T1", store.token)
        assertEquals(null, store.lastError)
        val fetch = backend.requests.last { it.path!!.startsWith("/api/playlist") }
        assertEquals("/api/playlist?device_code=DEV1", fetch.path)
        assertEquals("Bearer T1", fetch.getHeader("Authorization"))
    }

    /**
     * Given in the order 2, 1 but expected as 1, 2: backend.image sets sort_order to the id. Two
     * advance() calls over two items bring the cursor back to 0.
     */
    @Test fun playlistIsPlayedInOrderAndEachStartReported() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, backend.image(2), backend.image(1)))
        val vm = boot()
        assertEquals(listOf(1L, 2L), ids(vm))
        assertEquals(0, (vm.screen.value as PlayerScreen.Playing).cursor)
        vm.advance()
        vm.advance()
        assertEquals(0, (vm.screen.value as PlayerScreen.Playing).cursor)
        waitUntil { events().size == 4 }
        // Sorted, because the order in which events are posted is not checked.
        assertEquals(listOf("media_started", "media_started", "player_started", "playlist_loaded"), events().sorted())
        val started = backend.bodies("/api/events").filter { "media_started" in it }
        // The start of media 2 is reported at cursor 1 with its file name as the message.
        assertTrue(started.any { "\"media_id\":2" in it && "\"cursor\":1" in it && "\"message\":\"2.png\"" in it })
    }

    /**
     * Only the file whose body hashes to its checksum is kept, named after that checksum, and
     * files not in the playlist are removed.
     */
    @Test fun mediaAreCachedByChecksumAndALaterStartPlaysTheCacheOffline() {
        val dir = File(app.filesDir, "player_media").apply { mkdirs() }
        File(dir, "stale.png").writeText("old")
        backend.registerDevice()
        serveMedia(1, 2)
        val c1 = sha256("png1".toByteArray())
        // Media 2's body doesn't hash to its checksum "c2", so it is not kept.
        backend.answer("/api/playlist", backend.playlist(1, backend.image(1, checksum = c1), backend.image(2)))
        boot()
        waitUntil { !File(dir, "stale.png").exists() }
        assertEquals(setOf("$c1.png"), dir.list()!!.toSet())
        assertEquals("png1", File(dir, "$c1.png").readText())

        // With the server down, every later request fails.
        backend.server.shutdown()
        val offline = PlayerViewModel(app)
        advance(2_000)
        // The new model still shows the last playlist from cache, right after the splash.
        assertEquals(listOf(1L, 2L), ids(offline))
        // The failed fetch is recorded with a "playlist:" prefix, yet the screen stays Playing.
        waitUntil { PlayerStore(app).lastError?.startsWith("playlist:") == true }
        assertTrue(offline.screen.value is PlayerScreen.Playing)
        assertEquals(setOf("$c1.png"), dir.list()!!.toSet())
    }

    @Test fun syncLoopRefetchesNewVersionsAndRunsHeartbeatCommands() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, backend.image(1)))
        val vm = boot()
        // Version 2 is newer than the playing 1, which triggers a refetch.
        backend.answer("/api/check-update", """{"success":true,"version":2,"device":null,"server_time":null,"playlist_group":null,"flat_playlist":null,"message":null}""")
        backend.answer("/api/playlist", backend.playlist(2, backend.image(1), backend.image(3)))
        backend.answer("/api/heartbeat", """{"success":true,"refresh_required":true,"server_time":null,"message":null,
            "commands":[{"id":7,"command":"force_refresh"},{"id":8,"command":"reboot_tv"}]}""")
        backend.answer("/api/command-result", "{}")
        // One minute of looper time runs a single sync tick: version check, refetch and heartbeat.
        advance(60_000)
        waitUntil { backend.bodies("/api/command-result").size == 2 }

        assertEquals(listOf(1L, 3L), ids(vm))
        // boot, new version, refresh_required, force_refresh
        assertEquals(4, backend.requests.count { it.path!!.startsWith("/api/playlist") })
        // single() also checks that only one heartbeat was sent in that minute.
        val beat = backend.bodies("/api/heartbeat").single()
        listOf("\"device_code\":\"DEV1\"", "\"playlist_version\":2", "\"app_version\":\"5.0\"", "\"player_type\":\"android\"",
            "\"storage_used\":", "\"storage_total\":", "\"current_media_id\":1", "\"app_version_code\":14")
            .forEach { assertTrue(it, it in beat) }
        // The destructuring relies on results being posted in the order the commands came.
        val (refresh, unknown) = backend.bodies("/api/command-result")
        assertEquals("""{"command_id":7,"status":"completed","message":"Playlist reloaded"}""", refresh)
        assertEquals("""{"command_id":8,"status":"failed","message":"Unknown command: reboot_tv"}""", unknown)
        assertEquals("failed — Unknown command: reboot_tv", PlayerStore(app).lastCommandResult)
    }

    /**
     * A 403 with a reason shows Disabled(reason), and lastError joins the status code,
     * "(playlist)", the reason and the message.
     */
    @Test fun gateAndDisabledDeviceShowTheDisabledScreen() {
        val store = backend.registerDevice()
        backend.responses["/api/playlist"] = MockResponse().setResponseCode(403)
            .setBody("""{"success":false,"reason":"subscription_expired","message":"Plan ended"}""")
        val vm = boot { it is PlayerScreen.Disabled }
        assertEquals(PlayerScreen.Disabled("subscription_expired"), vm.screen.value)
        assertEquals("403 (playlist) — subscription_expired — Plan ended", store.lastError)

        backend.answer("/api/check-update", """{"success":true,"version":5,"device":null,"server_time":null,"playlist_group":null,"flat_playlist":null,"message":null}""")
        // A successful fetch whose device status is "disabled" gives the reason "device_disabled".
        backend.answer("/api/playlist", backend.playlist(5, backend.image(1), status = "disabled"))
        advance(60_000)
        waitUntil { vm.screen.value == PlayerScreen.Disabled("device_disabled") }
    }

    @Test fun networkChangesAreReported() {
        backend.registerDevice()
        // The predicate holds at once, so boot returns right after the splash; no playlist is
        // served.
        val vm = boot { true }
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // A Robolectric network object with id 1, passed to the callbacks.
        val net = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(net) }
        assertFalse(vm.online.value)
        // Two onAvailable calls in a row; the event list below expects just one network_restored.
        callbacks.forEach { it.onAvailable(net); it.onAvailable(net) }
        assertTrue(vm.online.value)
        waitUntil { events().size == 3 }
        assertEquals(listOf("network_lost", "network_restored", "player_started"), events().sorted())
        // An event body carries the app's version code 14.
        assertTrue(backend.bodies("/api/events").any { "\"version_code\":14" in it })
    }

    @Test fun stalledPlaybackIsRestartedAtTheFirstItem() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, backend.image(1), backend.image(2)))
        val vm = boot()
        // After one advance() the cursor is 1, and a minute of looper time does not move it here.
        vm.advance()
        advance(60_000)
        assertEquals(1, (vm.screen.value as PlayerScreen.Playing).cursor)

        // Private field set six minutes back, so the next tick treats playback as stalled,
        // restarts at cursor 0 and reports player_recovered.
        val lastProgress = PlayerViewModel::class.java.getDeclaredField("lastProgressMs").apply { isAccessible = true }
        lastProgress.setLong(vm, System.currentTimeMillis() - 6 * 60_000L)
        advance(60_000)
        assertEquals(0, (vm.screen.value as PlayerScreen.Playing).cursor)
        waitUntil { "player_recovered" in events() }

        // Stalled again on the first item, the playback is rebuilt all the same.
        val first = vm.screen.value
        lastProgress.setLong(vm, System.currentTimeMillis() - 6 * 60_000L)
        advance(60_000)
        // Already at cursor 0, the rebuild still yields a Playing value that is not equal to the
        // old one.
        assertNotEquals(first, vm.screen.value)
    }
}
