/*
 * Declares the backend calls as Retrofit suspend functions. ApiClient turns the interface into one
 * client per base URL and adds the bearer token to every request, so no method here takes a token.
 * Each call returns a Response, which hands back non-2xx answers such as a 404 or 403 instead of
 * throwing. Callers must check the status and read the error body themselves; network failures
 * still throw.
 */
package com.dravotec.display.player.api

import com.dravotec.display.player.api.models.AppUpdateResponse
import com.dravotec.display.player.api.models.CommandResultRequest
import com.dravotec.display.player.api.models.DeviceEventRequest
import com.dravotec.display.player.api.models.DeviceEventResponse
import com.dravotec.display.player.api.models.HeartbeatRequest
import com.dravotec.display.player.api.models.HeartbeatResponse
import com.dravotec.display.player.api.models.PlaylistResponse
import com.dravotec.display.player.api.models.RegisterRequest
import com.dravotec.display.player.api.models.RegisterResponse
import com.dravotec.display.player.api.models.ScreenshotResponse
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The backend's player endpoints, relative to the configured API base URL. */
interface PlayerApi {
    /**
     * Relative paths keep the base URL's path: with a base ending in /api/, this posts to
     * /api/register.
     */
    @POST("register")
    suspend fun register(@Body body: RegisterRequest): Response<RegisterResponse>

    @GET("playlist")
    suspend fun playlist(@Query("device_code") code: String): Response<PlaylistResponse>

    /** Carries only version and force_refresh of the playlist payload. */
    @GET("check-update")
    suspend fun checkUpdate(@Query("device_code") code: String): Response<PlaylistResponse>

    @POST("heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): Response<HeartbeatResponse>

    @POST("events")
    suspend fun event(@Body body: DeviceEventRequest): Response<DeviceEventResponse>

    /**
     * The reply is taken as a raw body and not parsed.
     */
    @POST("command-result")
    suspend fun commandResult(@Body body: CommandResultRequest): Response<ResponseBody>

    @GET("app-update")
    suspend fun appUpdate(): Response<AppUpdateResponse>

    @Multipart
    @POST("screenshot")
    suspend fun screenshot(@Part image: MultipartBody.Part): Response<ScreenshotResponse>
}
