/*
 * Builds one shared ApiService on first use of api, taking its base URL from a system property
 * with a default and decoding JSON with Gson.
 */
package com.miveto.com

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("miveto.api.url", "https://app.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
