/*
 * Supplies one shared OkHttpClient that can send every call to another server while callers keep
 * their own URLs.
 */
package xyz.quadaro.ultragenstudio

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

object NetworkClient {
    /**
     * When the JVM system property "ultragen.server" is set (e.g. http://127.0.0.1:8080), every
     * request goes to that server with its path and query kept. It is read at each request.
     */
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val server = System.getProperty("ultragen.server")?.toHttpUrl()
        val request = chain.request()
        // With the property unset the request goes out untouched; set to a server on port 8080, a
        // call for /v1/x?y=1 keeps that path and query but takes the server's scheme, host and
        // port.
        if (server == null) chain.proceed(request)
        else chain.proceed(request.newBuilder().url(request.url.newBuilder()
            .scheme(server.scheme).host(server.host).port(server.port).build()).build())
    }.build()
}
