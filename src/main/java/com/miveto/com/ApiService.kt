/*
 * Declares the app's HTTP calls as Retrofit suspend functions and the small response types they
 * return. Relative paths are joined to the base URL of the Retrofit instance that builds this
 * interface. Each call suspends until Gson has parsed the body, and a failed request is thrown to
 * the caller, as LoginActivity's catch shows.
 */
package com.miveto.com

import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Every token argument is sent as the Authorization header, already prefixed with "Bearer ".
 */
interface ApiService {
    @POST("api/login")
    suspend fun login(@Body body: Map<String, String>): LoginResponse

    @POST("api/register")
    suspend fun register(@Body body: Map<String, String>): ApiResponse

    @GET("api/home")
    suspend fun getHome(@Header("Authorization") token: String): List<ContentSection>

    @GET("api/genres")
    suspend fun getGenres(@Header("Authorization") token: String): List<String>

    @GET("api/search")
    suspend fun searchContent(@Header("Authorization") token: String, @Query("q") query: String): List<ContentItem>

    @GET("api/content/{id}")
    suspend fun getDetails(@Header("Authorization") token: String, @Path("id") id: Int): ContentItem

    /**
     * page and limit default to 1 and 20, so a caller that passes only category and type gets the
     * first 20 items.
     */
    @GET("api/category")
    suspend fun getCategoryContent(
        @Header("Authorization") token: String,
        @Query("category") category: String,
        @Query("type") type: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): List<ContentItem>

    @GET("api/channels")
    suspend fun getTvChannels(@Header("Authorization") token: String): List<TvChannel>

    @GET("api/profile")
    suspend fun getProfile(@Header("Authorization") token: String): ProfileResponse

    @POST("api/devices/remove")
    suspend fun removeDevice(@Header("Authorization") token: String, @Body body: Map<String, Int>): ApiResponse

    @GET
    suspend fun getEventsFromJson(@Url url: String): List<EventItem>

    @GET
    suspend fun checkUpdateFromJson(@Url url: String): UpdateInfo
}

data class ApiResponse(
    val success: Boolean,
    val message: String
)

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val token: String?
)

data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
    val notes: String?
)
