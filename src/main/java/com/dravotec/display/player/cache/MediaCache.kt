package com.dravotec.display.player.cache

import android.content.Context
import com.dravotec.display.player.api.ApiClient
import com.dravotec.display.player.api.models.PlaylistMedia
import com.dravotec.display.player.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Content-addressable cache for media files. Files are stored as
 * `{filesDir}/player_media/{checksum}.{ext}`; media without a checksum
 * are keyed by a hash of their URL instead.
 */
class MediaCache(context: Context) {

    private val root = File(context.filesDir, "player_media").also { it.mkdirs() }
    private val logger = Logger("MediaCache")

    /**
     * Returns the local File for a media item. If the exact bytes (per
     * checksum) are already on disk, no network is involved. Otherwise
     * downloads the media URL and writes atomically via temp + rename so
     * a partial download never shadows a complete file.
     */
    suspend fun resolve(media: PlaylistMedia): File? = withContext(Dispatchers.IO) {
        val key = media.checksum ?: return@withContext fallbackByUrl(media)
        val ext = extensionOf(media)
        val file = cacheFile("$key.$ext") ?: run {
            logger.warn("Rejected cache key $key")
            return@withContext null
        }
        // A zero-length file counts as a miss and is downloaded again.
        if (file.exists() && file.length() > 0L) return@withContext file

        // Failures are logged and become null instead of propagating to the caller.
        runCatching { download(media.url, file, key) }
            .onFailure { logger.warn("Download failed for $key: ${it.message}") }
            .getOrNull()
    }

    /** Drops cached files that are NOT in the current active set. */
    suspend fun evictUnreferenced(activeChecksums: Set<String>): Int = withContext(Dispatchers.IO) {
        var deleted = 0
        root.listFiles()?.forEach { f ->
            val name = f.nameWithoutExtension
            // Only the name before the extension is compared: "abc.mp4" survives when "abc" is in
            // the set. An empty set deletes every file.
            if (name !in activeChecksums) {
                if (f.delete()) deleted++
            }
        }
        if (deleted > 0) logger.info("Evicted $deleted unused files")
        deleted
    }

    suspend fun stats(): CacheStats = withContext(Dispatchers.IO) {
        val files = root.listFiles() ?: emptyArray()
        val bytes = files.sumOf { it.length() }
        CacheStats(files.size, bytes)
    }

    fun clearAll() {
        root.listFiles()?.forEach { it.delete() }
    }

    data class CacheStats(val count: Int, val bytes: Long)

    /** With a [checksum], bytes whose SHA-256 differs are dropped instead of committed. */
    private fun download(url: String, destination: File, checksum: String? = null): File {
        val req = Request.Builder().url(url).build()
        val client = ApiClient.mediaHttpClient()
        /**
         * The final name appears only through the rename below, so an interrupted copy never
         * passes the exists/length check.
         */
        val tmp = File(destination.parentFile, "${destination.name}.part")
        val digest = MessageDigest.getInstance("SHA-256")
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} downloading $url")
            val body = resp.body ?: throw IOException("empty body")
            tmp.outputStream().use { out -> DigestInputStream(body.byteStream(), digest).copyTo(out) }
        }
        if (checksum != null) {
            val actual = digest.digest().joinToString("") { b -> (b.toInt() and 0xff).toString(16).padStart(2, '0') }
            if (!actual.equals(checksum, ignoreCase = true)) {
                tmp.delete()
                throw IOException("Checksum mismatch: expected $checksum, got $actual")
            }
        }
        if (!tmp.renameTo(destination)) {
            // rename can fail if the destination exists; delete it and retry
            destination.delete()
            if (!tmp.renameTo(destination)) {
                throw IOException("Could not commit ${destination.name}")
            }
        }
        return destination
    }

    private suspend fun fallbackByUrl(media: PlaylistMedia): File? {
        // No checksum; fall back to hash(url) so we still get a cache hit
        // for repeated visits to the same asset.
        return withContext(Dispatchers.IO) {
            // Hex of the URL's hashCode; a negative hash keeps its sign, e.g. -26 gives "-1a".
            val key = media.url.hashCode().toString(16)
            val file = File(root, "$key.${extensionOf(media)}")
            if (file.exists() && file.length() > 0L) return@withContext file
            runCatching { download(media.url, file) }.getOrNull()
        }
    }

    /** Returns the file for [name] directly inside the cache root, or null if it would land elsewhere. */
    private fun cacheFile(name: String): File? {
        val file = File(root, name)
        // Only a file whose canonical parent is the cache root is accepted, so a checksum
        // containing separators or ".." is rejected.
        return if (file.canonicalFile.parentFile == root.canonicalFile) file else null
    }

    private fun extensionOf(media: PlaylistMedia): String {
        // "clip.MP4" gives "mp4"; "clip.mp4?x=1" yields "mp4?x=1", which is not listed, so the
        // media type decides.
        val urlExt = media.url.substringAfterLast('.', "").lowercase()
        if (urlExt in setOf("jpg", "jpeg", "png", "webp", "mp4")) return urlExt
        return if (media.type == "video") "mp4" else "jpg"
    }
}
