package com.dravotec.display.player.updates

import android.content.Context
import com.dravotec.display.player.api.ApiClient
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads an update APK into the app's own storage (`{filesDir}/updates/update.apk`) and
 * verifies its size and SHA-256 before handing it to [UpdateInstaller].
 */
class UpdateDownloader(context: Context) {

    private val root = File(context.applicationContext.filesDir, "updates")

    /**
     * Downloads [url] through a temporary `.part` file, so a partial or unverified download never
     * appears under the final name. [onProgress] gets 0..1 and is called on the IO thread.
     * Throws [IOException] on an HTTP error, a size other than [expectedSize] (when > 0) or a
     * checksum other than [expectedChecksum] (when not blank).
     */
    suspend fun downloadAndVerify(
        url: String,
        expectedChecksum: String?,
        expectedSize: Long?,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        root.mkdirs()
        val destination = File(root, "update.apk")
        val tmp = File(root, "${destination.name}.part")
        try {
            val req = Request.Builder().url(url).build()
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            ApiClient.mediaHttpClient().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} downloading update")
                val body = resp.body ?: throw IOException("empty body")
                // contentLength is -1 when the server doesn't send one; then the expected size is
                // the best guess, and without either no progress is reported until the end.
                val total = body.contentLength().takeIf { it > 0 }
                    ?: expectedSize?.takeIf { it > 0 }
                    ?: -1L
                var lastPercent = -1
                body.byteStream().use { input ->
                    tmp.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Stops a cancelled update (e.g. the ViewModel cleared) mid-download.
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            // Hashed while writing, so the file isn't read a second time.
                            digest.update(buffer, 0, n)
                            written += n
                            if (total > 0) {
                                // Reported only when the whole percent changes, so the UI isn't
                                // recomposed for every 64 KiB chunk.
                                val fraction = (written.toFloat() / total).coerceIn(0f, 1f)
                                val percent = (fraction * 100).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(fraction)
                                }
                            }
                        }
                    }
                }
            }

            if (expectedSize != null && expectedSize > 0 && written != expectedSize) {
                throw IOException("Size mismatch: expected $expectedSize bytes, got $written")
            }
            if (!expectedChecksum.isNullOrBlank()) {
                // Lowercase hex built by hand: String.format could use locale-specific digits.
                val actual = digest.digest().joinToString("") { b ->
                    (b.toInt() and 0xff).toString(16).padStart(2, '0')
                }
                if (!actual.equals(expectedChecksum, ignoreCase = true)) {
                    throw IOException("Checksum mismatch: expected $expectedChecksum, got $actual")
                }
            }

            if (!tmp.renameTo(destination)) {
                // rename can fail if the destination exists (an earlier update); delete it and retry
                destination.delete()
                if (!tmp.renameTo(destination)) {
                    throw IOException("Could not commit ${destination.name}")
                }
            }
            onProgress(1f)
            destination
        } catch (t: Throwable) {
            // Also runs on cancellation, so no partial file is left behind.
            tmp.delete()
            throw t
        }
    }
}
