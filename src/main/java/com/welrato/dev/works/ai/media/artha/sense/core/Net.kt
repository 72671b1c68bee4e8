package com.welrato.dev.works.ai.media.artha.sense.core

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Shared networking. */
object Net {

    /**
     * The one OkHttp client of the app, so every download shares its connection pool and threads.
     * Redirects are followed.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
