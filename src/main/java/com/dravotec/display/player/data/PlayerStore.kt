/*
 * Persists the player's state in one private SharedPreferences file: device code, API base URL,
 * token, playlist version, status timestamps and messages, update-attempt details and a JSON copy
 * of the cached playlist. Each property reads straight from prefs on get and writes with apply()
 * on set, so no value is held in fields here. The cached playlist is serialized through a Moshi
 * adapter. resetForReregister removes a subset of keys, while clearAll wipes the whole file.
 */
package com.dravotec.display.player.data

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.dravotec.display.player.api.models.PlaylistResponse

class PlayerStore(context: Context) {
    /**
     * getSharedPreferences returns the same object for the same name, so every PlayerStore in the
     * process shares these values.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("vmd_player", Context.MODE_PRIVATE)
    /**
     * KotlinJsonAdapterFactory lets Moshi build the adapter for Kotlin classes by reflection,
     * respecting nullability and default parameter values.
     */
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val playlistAdapter: JsonAdapter<PlaylistResponse> = moshi.adapter(PlaylistResponse::class.java)

    var deviceCode: String?
        get() = prefs.getString(KEY_DEVICE_CODE, null)
        set(v) = prefs.edit().putString(KEY_DEVICE_CODE, v).apply()

    /**
     * Returns the built-in default whenever no URL has been stored, including after clearAll.
     */
    var apiBaseUrl: String
        get() = prefs.getString(KEY_API_URL, null)
            ?: "https://signage.example/backend/public/api/"
        set(v) = prefs.edit().putString(KEY_API_URL, v).apply()

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    /**
     * Reads 0 when never set or after resetForReregister removes the key.
     */
    var playlistVersion: Int
        get() = prefs.getInt(KEY_VERSION, 0)
        set(v) = prefs.edit().putInt(KEY_VERSION, v).apply()

    var lastSync: String?
        get() = prefs.getString(KEY_LAST_SYNC, null)
        set(v) = prefs.edit().putString(KEY_LAST_SYNC, v).apply()

    var lastHeartbeat: String?
        get() = prefs.getString(KEY_LAST_HB, null)
        set(v) = prefs.edit().putString(KEY_LAST_HB, v).apply()

    var lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(v) = prefs.edit().putString(KEY_LAST_ERROR, v).apply()

    var lastCommand: String?
        get() = prefs.getString(KEY_LAST_CMD, null)
        set(v) = prefs.edit().putString(KEY_LAST_CMD, v).apply()

    var lastCommandResult: String?
        get() = prefs.getString(KEY_LAST_CMD_RES, null)
        set(v) = prefs.edit().putString(KEY_LAST_CMD_RES, v).apply()

    /**
     * 0 together with lastUpdateAttemptAt of 0L means no attempt has been recorded.
     */
    var lastUpdateAttemptCode: Int
        get() = prefs.getInt(KEY_UPD_CODE, 0)
        set(v) = prefs.edit().putInt(KEY_UPD_CODE, v).apply()

    var lastUpdateAttemptAt: Long
        get() = prefs.getLong(KEY_UPD_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_UPD_AT, v).apply()

    fun saveCachedPlaylist(payload: PlaylistResponse) {
        val raw = playlistAdapter.toJson(payload)
        // The whole playlist is stored as a single JSON string under one key; apply() writes to
        // disk in the background.
        prefs.edit().putString(KEY_CACHED, raw).apply()
    }

    /**
     * Returns the cached playlist, or null when nothing is cached or the
     * stored JSON can't be parsed.
     */
    fun loadCachedPlaylist(): PlaylistResponse? {
        val raw = prefs.getString(KEY_CACHED, null) ?: return null
        return try {
            playlistAdapter.fromJson(raw)
        } catch (e: Throwable) {
            null
        }
    }

    fun clearAll() { prefs.edit().clear().apply() }

    /**
     * Reset what's needed to re-register: drop the token, playlist version,
     * sync/heartbeat timestamps and the cached playlist. Keeps device_code +
     * api URL.
     */
    fun resetForReregister() {
        // All removals go through one editor, so they are applied together. Error, command and
        // update-attempt keys are also kept.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_VERSION)
            .remove(KEY_LAST_SYNC)
            .remove(KEY_LAST_HB)
            .remove(KEY_CACHED)
            .apply()
    }

    /**
     * These strings are the stored key names; renaming one leaves its previously saved value
     * unreadable.
     */
    companion object {
        private const val KEY_DEVICE_CODE = "device_code"
        private const val KEY_API_URL = "api_base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_VERSION = "playlist_version"
        private const val KEY_CACHED = "cached_playlist"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_LAST_HB = "last_heartbeat"
        private const val KEY_LAST_ERROR = "last_error"
        private const val KEY_LAST_CMD = "last_command"
        private const val KEY_LAST_CMD_RES = "last_command_result"
        private const val KEY_UPD_CODE = "last_update_attempt_code"
        private const val KEY_UPD_AT = "last_update_attempt_at"
    }
}
