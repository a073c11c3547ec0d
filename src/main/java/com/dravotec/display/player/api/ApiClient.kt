package com.dravotec.display.player.api

import com.dravotec.display.player.api.models.GateError
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the [PlayerApi] for a base URL. [get] runs on every call, so each base URL gets one
 * client, kept for later calls; the token is read through the provider on each request.
 */
object ApiClient {
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val media = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    private val clients = ConcurrentHashMap<String, PlayerApi>()

    /** The provider of the latest [get] call for each base URL. */
    private val tokens = ConcurrentHashMap<String, () -> String?>()

    fun get(baseUrl: String, token: () -> String?): PlayerApi {
        tokens[baseUrl] = token
        return clients.getOrPut(baseUrl) {
            val http = media.newBuilder().addInterceptor { chain ->
                val bearer = tokens[baseUrl]?.invoke()
                val request = chain.request().newBuilder()
                // A blank token sends no Authorization header at all.
                if (!bearer.isNullOrBlank()) request.header("Authorization", "Bearer $bearer")
                chain.proceed(request.build())
            }.build()
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(PlayerApi::class.java)
        }
    }

    /** The [GateError] in a 403 body, or null when the body is missing or unparseable. */
    fun parseGateError(raw: String?): GateError? =
        runCatching { raw?.let { moshi.adapter(GateError::class.java).fromJson(it) } }.getOrNull()

    fun mediaHttpClient(): OkHttpClient = media
}
