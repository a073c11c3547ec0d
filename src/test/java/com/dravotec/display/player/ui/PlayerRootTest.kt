/*
 * Robolectric UI tests that show PlayerRoot, or LayoutRenderer alone, in a Compose test rule
 * against a FakeBackend and check what appears on screen: setup, image and video advance, template
 * zones, the offline badge, the disabled headline and the diagnostics overlay. Each test first
 * seeds the backend's answers and the PlayerStore, then calls start(), which builds the real
 * PlayerViewModel and moves the main looper past the splash. Two clocks drive time: advance()
 * moves the Robolectric main looper, and compose.mainClock moves Compose's frame clock. Assertions
 * read vm.screen and the recorded request bodies, mostly the event posts to /api/events.
 */
package com.dravotec.display.player.ui

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravotec.display.player.FakeBackend
import com.dravotec.display.player.advance
import com.dravotec.display.player.api.models.LayoutPayload
import com.dravotec.display.player.api.models.LayoutZone
import com.dravotec.display.player.sha256
import com.dravotec.display.player.viewmodel.PlayerScreen
import com.dravotec.display.player.viewmodel.PlayerViewModel
import com.dravotec.display.player.waitUntil
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers give every test a 1280×720 dp screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h720dp")
class PlayerRootTest {
    /**
     * The rule launches a bare ComponentActivity; each test sets its own content.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A new FakeBackend is built for each test instance, and its MockWebServer starts on
     * construction, so stop() has to shut it down after every test.
     */
    private val backend = FakeBackend()
    private lateinit var vm: PlayerViewModel

    @After fun stop() = backend.server.shutdown()

    /** Builds the real view model (after the backend and store are seeded), shows PlayerRoot and
     *  lets the 2 s splash pass. */
    private fun start() {
        // Built only after the test has seeded the store and backend.
        vm = PlayerViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent { PlayerRoot(vm) }
        advance(2_000)
    }

    /**
     * Read on each use, so it gives the latest screen value; it throws if used before start(),
     * because vm is lateinit.
     */
    private val screen get() = vm.screen.value

    private fun serve(path: String, bytes: ByteArray) {
        // Goes through a Buffer so binary bytes are sent unchanged, where FakeBackend.answer only
        // takes a String body.
        backend.responses[path] = MockResponse().setBody(Buffer().write(bytes))
    }

    /** Moves the looper clock on in small steps (ExoPlayer's thread runs on it) until [cond]. */
    private fun advanceUntil(cond: () -> Boolean) = waitUntil { advance(100); compose.waitForIdle(); cond() }

    /**
     * Matches the quoted type anywhere in a body, not only in its event_type field.
     */
    private fun events(type: String) = backend.bodies("/api/events").filter { "\"$type\"" in it }

    /**
     * The code typed in lowercase is expected in the register request as "LOBBY7", and the token
     * from the register answer is expected as the Bearer token of the later playlist fetch.
     */
    @Test fun setupRegistersWithTypedValuesOnlyOnceACodeIsGiven() {
        backend.answer("/api/register", """{"success":true,"device":null,"token":"t1","server_time":null,"message":null}""")
        backend.answer("/api/playlist", backend.playlist(1, image(1)))
        start()
        compose.onNodeWithText("Register").assertIsNotEnabled()
        // Two spaces alone still leave Register disabled, so a code that is blank after trimming
        // counts as none.
        compose.onNodeWithText("Pairing code").performTextInput("  ")
        compose.onNodeWithText("Register").assertIsNotEnabled()
        compose.onNodeWithText("Pairing code").performTextClearance()
        compose.onNodeWithText("Pairing code").performTextInput("lobby7")
        // Cleared first so the typed URL replaces the field's text instead of being appended to
        // it.
        compose.onNodeWithText("API URL").performTextClearance()
        compose.onNodeWithText("API URL").performTextInput(backend.baseUrl)
        compose.onNodeWithText("Register").assertIsEnabled().performClick()
        advance(2_000)
        waitUntil { screen is PlayerScreen.Playing }
        // single() also fails if register was called more than once.
        assertTrue(backend.bodies("/api/register").single().contains("\"device_code\":\"LOBBY7\""))
        assertEquals("Bearer t1", backend.requests.last { it.path!!.startsWith("/api/playlist") }.getHeader("Authorization"))
        compose.onNodeWithText("Register").assertDoesNotExist()
    }

    @Test fun imagesAdvanceAfterTheirDuration() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, image(1), image(2)))
        start()
        waitUntil { screen is PlayerScreen.Playing }
        compose.waitForIdle()
        // waitForIdle may already have run the image's crossfade (220 ms) on the same clock.
        compose.mainClock.advanceTimeBy(4_500)
        assertEquals(0, (screen as PlayerScreen.Playing).cursor)
        // 4 500 + 700 = 5 200 ms on the Compose clock, past the 5 000 ms of image 1's default
        // duration of 5, so the cursor moves from 0 to 1.
        compose.mainClock.advanceTimeBy(700)
        assertEquals(1, (screen as PlayerScreen.Playing).cursor)
        // The start of item 2 is reported with its file name "2.png" as the message.
        waitUntil { events("media_started").any { "\"2.png\"" in it } }
        assertTrue(events("media_failed").isEmpty())
    }

    /** A 10 ms WAV plays to its end under Robolectric (PCM needs no codec); garbage bytes make
     *  ExoPlayer fail to recognise the input. Both go through VideoItem's player listener. */
    @Test fun videosAdvanceWhenTheyEndAndReportAFailure() {
        // Video 1 (the WAV) should end and move the cursor to 1; video 2 (garbage) should fail and
        // move it to 2; image 3 lasts 60 s, so playback stays at 2 while the test checks.
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, video(1, WAV), video(2, "not a media file".toByteArray()), image(3, 60)))
        start()
        waitUntil { screen is PlayerScreen.Playing }
        // Steps the looper 100 ms at a time until both videos are done.
        advanceUntil { (screen as PlayerScreen.Playing).cursor == 2 }
        waitUntil { events("media_failed").isNotEmpty() }
        val failed = events("media_failed").single()
        // Passing failed as the message prints the event body if the check fails; the failure must
        // be reported at cursor 1, the garbage video.
        assertTrue(failed, "video_playback_failed" in failed && "\"cursor\":1" in failed)
    }

    /**
     * The payload has an empty flat_playlist and a single TEMPLATE item pointing at layout 7, so
     * everything shown comes from that layout's four zones.
     */
    @Test fun templateShowsTextClockAndPlaceholderZones() {
        backend.registerDevice()
        backend.answer("/api/playlist", templatePayload())
        start()
        waitUntil { screen is PlayerScreen.Playing }
        compose.onNodeWithText("Hello").assertExists()
        // The clock zone uses format HH:mm and the time is not fixed, so any two-digit:two-digit
        // text is accepted.
        compose.onNode(textMatching(Regex("\\d\\d:\\d\\d"))).assertExists()
        compose.onNodeWithText("QR CODE").assertExists()
        compose.onNodeWithText("WEATHER").assertExists()
    }

    /**
     * No view model here; LayoutRenderer is composed directly, and flipping loop recomposes it
     * with a changed zone.
     */
    @Test fun aVideoZoneShowsThePlayerOfItsCurrentSettings() {
        var loop by mutableStateOf(true)
        // Nothing is served at this URL; the test reads only the player's repeat mode, not
        // playback.
        val media = mapOf("id" to 1, "type" to "video", "url" to backend.server.url("/media/1.wav").toString())
        compose.setContent {
            val zone = LayoutZone(1, null, widget_type = "video", widget_config = mapOf("loop" to loop, "media" to media))
            // A changed zone comes with a new layout version (the renderer keeps zones per version).
            LayoutRenderer(LayoutPayload(1, null, null, background = null, version = if (loop) 1 else 2, zones = listOf(zone)))
        }
        // Walks the view tree depth first and returns the first PlayerView found, or null.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // The !! fails the test if no PlayerView is in the window.
        fun repeatMode() = (find(compose.activity.window.decorView)!!.player as ExoPlayer).repeatMode
        // loop = true maps to REPEAT_MODE_ONE.
        assertEquals(Player.REPEAT_MODE_ONE, repeatMode())
        // Setting the state recomposes the zone with loop false and layout version 2.
        loop = false
        compose.waitForIdle()
        assertEquals(Player.REPEAT_MODE_OFF, repeatMode())
    }

    /**
     * A playlist with no items leaves the screen on Waiting.
     */
    @Test fun waitingShowsOfflineWhenTheNetworkDrops() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1))
        start()
        waitUntil { screen == PlayerScreen.Waiting }
        compose.onNodeWithText("Waiting for content…").assertExists()
        compose.onNodeWithText("OFFLINE").assertDoesNotExist()
        val cm = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ConnectivityManager::class.java)
        // Tells every registered network callback the active network is gone; onNodeWithText syncs
        // Compose before it checks for the badge.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        compose.onNodeWithText("OFFLINE").assertExists()
    }

    @Test fun disabledShowsTheReasonsHeadline() {
        backend.registerDevice()
        // A 403 carrying reason license_expired should lead to Disabled and the headline "Licence
        // Expired".
        backend.answer("/api/playlist", """{"success":false,"reason":"license_expired","message":"x"}""", 403)
        start()
        waitUntil { screen is PlayerScreen.Disabled }
        compose.onNodeWithText("Licence Expired").assertExists()
    }

    /**
     * performKeyInput and pressKey need ExperimentalTestApi.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test fun diagnosticsOpensOnTripleBackAndTheKeyGateAndResetReturnsToSetup() {
        backend.registerDevice()
        backend.answer("/api/playlist", backend.playlist(1, image(1, 60)))
        start()
        waitUntil { screen is PlayerScreen.Playing }
        val back = compose.activity.onBackPressedDispatcher
        // Two back presses are not enough; the third opens the overlay and a fourth closes it.
        repeat(2) { back.onBackPressed() }
        compose.onNodeWithText("Diagnostics").assertDoesNotExist()
        back.onBackPressed()
        compose.onNodeWithText("Diagnostics").assertExists()
        back.onBackPressed() // closes the overlay
        compose.onNodeWithText("Diagnostics").assertDoesNotExist()

        // Four DirectionCenter presses leave the overlay closed; the fifth opens it.
        repeat(4) { compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) } }
        compose.onNodeWithText("Diagnostics").assertDoesNotExist()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.onNodeWithText("Diagnostics").assertExists()
        // Reset should end on Setup with the overlay gone.
        compose.onNodeWithText("Reset").performClick()
        waitUntil { screen == PlayerScreen.Setup }
        compose.onNodeWithText("Register").assertExists()
        compose.onNodeWithText("Diagnostics").assertDoesNotExist()
    }

    /** Serves [PNG] as image [id] and gives its playlist entry, with its checksum. */
    private fun image(id: Long, duration: Int = 5): String {
        serve("/media/$id.png", PNG)
        return backend.image(id, duration, sha256(PNG))
    }

    /** Serves [bytes] as video [id] and gives its playlist entry, with their checksum. */
    private fun video(id: Long, bytes: ByteArray): String {
        serve("/media/$id.wav", bytes)
        // duration is null because a video moves on when it ends or fails, not on a timer.
        return """{"id":$id,"type":"video","url":"${backend.server.url("/media/$id.wav")}","duration":null,"sort_order":$id,"checksum":"${sha256(bytes)}"}"""
    }

    private fun templatePayload(): String {
        // x = (id − 1) × 25 places zones 1 to 4 side by side at x 0, 25, 50 and 75, each 25 wide
        // and 50 high.
        fun zone(id: Int, type: String, cfg: String) =
            """{"id":$id,"name":"z$id","x":${(id - 1) * 25},"y":0,"w":25,"h":50,"z_order":0,"widget_type":"$type","widget_config":$cfg}"""
        val zones = listOf(
            zone(1, "text", """{"content":"Hello"}"""), zone(2, "clock", """{"format":"HH:mm"}"""),
            zone(3, "qr", "{}"), zone(4, "weather", "{}"),
        ).joinToString(",")
        // template_id 7 matches the id of the one layout, and flat_playlist is empty.
        return """{"success":true,"version":1,"device":{"device_code":"DEV1","device_name":"Lobby","status":"active"},
            "playlist_group":{"id":1,"name":"g","playback_mode":"loop","playlists":[{"id":1,"name":"p",
            "duration_mode":null,"duration_minutes":null,"items":[{"item_type":"TEMPLATE","template_id":7,"duration":30}]}]},
            "flat_playlist":[],"layouts":[{"id":7,"name":"L","orientation":"landscape","background":"#000000","zones":[$zones]}],
            "server_time":null,"message":null}"""
    }

    /**
     * Nodes with no Text property give an empty list and never match; Regex.matches needs the
     * whole text to match.
     */
    private fun textMatching(re: Regex) = SemanticsMatcher("text ~ $re") { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { re.matches(it.text) }
    }

    private companion object {
        /**
         * Served as every image and hashed with sha256 for its checksum.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
        )

        /** A mono 16-bit PCM WAV of 80 silent samples (10 ms at 8 kHz). */
        val WAV: ByteArray = Buffer().apply {
            // 80 samples × 2 bytes (16-bit mono) = 160 data bytes.
            val data = 160
            // The RIFF size is the file length minus 8: a 44-byte header plus 160 data bytes, less
            // 8, is 36 + 160 = 196; the fmt chunk is 16 bytes.
            writeUtf8("RIFF").writeIntLe(36 + data).writeUtf8("WAVEfmt ").writeIntLe(16)
            // PCM format 1, one channel, 8 000 Hz, byte rate 8 000 × 2 = 16 000, block align 2, 16
            // bits per sample.
            writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
            // The data chunk holds 160 zero bytes, which is silence.
            writeUtf8("data").writeIntLe(data).write(ByteArray(data))
        }.readByteArray()
    }
}
