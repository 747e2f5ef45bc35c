/*
 * Builds the settings endpoint's Retrofit client once and hands out service proxies from it. The
 * cache and the Retrofit instance are made lazily on first use. ApplicationContext must therefore
 * already hold the app context before getPBService or clearCache is first called.
 */
package com.alteren.chat.communication

import com.alteren.chat.model.FirebaseSettingsResponse
import com.alteren.osmobile.ApplicationContext
import com.alteren.osmobile.R
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import java.io.File

/**
 * Retrofit client of the chat settings service, whose base URL is R.string.url_chat_api.
 * Responses are cached in the app cache dir until clearCache.
 */
object RetrofitInitializer {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes of disk for the HTTP cache.
     */
    private const val CACHE_SIZE = 10L * 1024 * 1024

    interface PBService {

        /**
         * GET <base>firebase/configuration/<companyId> answers {"useChat":bool}.
         */
        @GET("firebase/configuration/{companyId}")
        fun getFirebaseConfiguration(@Path("companyId") companyId: String): Call<FirebaseSettingsResponse>
    }

    /**
     * The client below and clearCache share this one cache object, so evicting here empties what
     * later calls read.
     */
    private val cache: Cache by lazy {
        Cache(File(ApplicationContext.getAppContext().cacheDir, "http_cache"), CACHE_SIZE)
    }

    private val retrofit: Retrofit by lazy {
        // Retrofit rejects a base URL that does not end with "/", so the string resource must keep
        // that ending.
        Retrofit.Builder()
                .baseUrl(ApplicationContext.getAppContext().getString(R.string.url_chat_api))
                .client(OkHttpClient.Builder().cache(cache).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    fun getPBService(): PBService {
        return retrofit.create(PBService::class.java)
    }

    fun clearCache() {
        cache.evictAll()
    }
}
