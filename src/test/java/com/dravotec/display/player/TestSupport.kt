package com.dravotec.display.player

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dravotec.display.player.data.PlayerStore
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** A MockWebServer that answers each path (without its query) from [responses], 404 otherwise. */
class FakeBackend : Dispatcher() {
    val responses = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/api/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        return responses[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
    }

    fun answer(path: String, body: String, code: Int = 200) {
        responses[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** The bodies of the requests made to [path], oldest first. */
    fun bodies(path: String): List<String> =
        requests.filter { it.requestUrl!!.encodedPath == path }.map { it.body.clone().readUtf8() }

    /** A registered device pointed at this server. */
    fun registerDevice(code: String = "DEV1", token: String = "tok") =
        PlayerStore(ApplicationProvider.getApplicationContext()).apply {
            deviceCode = code
            apiBaseUrl = baseUrl
            this.token = token
        }

    /** A playlist payload of one playlist group over [items] (JSON objects of PlaylistMedia). */
    fun playlist(version: Int, vararg items: String, status: String = "active"): String =
        """{"success":true,"version":$version,"device":{"device_code":"DEV1","device_name":"Lobby","status":"$status"},
            "playlist_group":{"id":1,"name":"g","playback_mode":"loop","playlists":[{"id":1,"name":"p",
            "duration_mode":null,"duration_minutes":null,"media":[${items.joinToString(",")}]}]},
            "flat_playlist":[${items.joinToString(",")}],"server_time":null,"message":null}"""

    fun image(id: Long, duration: Int = 5, checksum: String = "c$id") =
        """{"id":$id,"type":"image","url":"${server.url("/media/$id.png")}","duration":$duration,"sort_order":$id,"checksum":"$checksum"}"""
}

/** The lowercase hex SHA-256 of [bytes], as the backend gives a file's checksum. */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Runs the main looper, in real time, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Moves the main looper's clock on by [ms], running what falls due. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
