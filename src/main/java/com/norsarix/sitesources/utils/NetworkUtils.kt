/*
 * Runs blocking OkHttp requests and turns every failure into a null result after logging it
 * through Logger.e. Unless the caller passes a client in, a fresh client that follows redirects is
 * built for each call.
 */
package com.norsarix.sitesources.utils

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import okhttp3.logging.HttpLoggingInterceptor

object NetworkUtils {

    fun getClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)

        return OkHttpClient.Builder()
            .addInterceptor(logging)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    fun getDataBytes(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = hashMapOf(),
        body: String? = null,
        okHttpClient: OkHttpClient = getClient()
    ): Response? {
        try {
            // Only the prefix is checked, so both http and https URLs pass, and any other URL
            // returns null.
            if (!url.startsWith("http")) {
                return null
            }

            // Methods that require a body, such as POST, get the given body or an empty one; other
            // methods get none, so a body passed with GET is dropped.
            val requestBody = when {
                HttpMethod.requiresRequestBody(method) -> body?.toRequestBody() ?: "".toRequestBody()
                else -> null
            }

            // HTTP error statuses still come back as a Response, and the caller must close it.
            return okHttpClient.newCall(
                Request.Builder()
                    .url(url)
                    .method(method, requestBody)
                    .headers(headers.toHeaders())
                    .build()
            ).execute()
        } catch (e: Throwable) {
            Logger.e(e)
        }

        return null
    }

}
