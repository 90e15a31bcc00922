/*
 * Builds a single shared ApiService on first access to instance, backed by one OkHttp client with
 * 30-second connect, read and write timeouts and a Gson converter.
 */
package com.example.royalspur.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val BASE_URL = "https://api.backend.example"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    val instance: ApiService by lazy {
        // If the JVM property royalspur.baseUrl is set, it replaces BASE_URL; it is read once,
        // because the lazy block runs only once.
        Retrofit.Builder()
            .baseUrl(System.getProperty("royalspur.baseUrl", BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
