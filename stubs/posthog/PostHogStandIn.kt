// A stand-in for the PostHog host the app's analytics (PostHogAnalytics, through the posthog-android
// SDK) sends to. It runs in-process on 127.0.0.1 (ephemeral port) for the tests and the start
// command; it is not PostHog. It keeps the events of each batch the SDK posts to /batch (JSON,
// gzip-compressed when the request says so) under the stand-in's project key, and answers the SDK's
// remote-config (/array/KEY/config) and feature-flag (/flags) requests with no flags.
// Use: val s = PostHogStandIn().start(); point postHogApiKey and postHogHost at s.apiKey and s.url
// (or call s.pointSettings()); read s.events; s.stop().
package stubs.posthog

import com.example.data.api.ServiceSettings
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class PostHogStandIn {
    val apiKey: String = "phc_stand_in_" + UUID.randomUUID().toString().replace("-", "")
    /** The events received, in order, each as the SDK sent it (event, distinct_id, properties, ...). */
    val events: MutableList<Map<*, *>> = CopyOnWriteArrayList()

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): PostHogStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Points the app's analytics settings at this stand-in. */
    fun pointSettings(): PostHogStandIn {
        ServiceSettings.postHogApiKey = apiKey
        ServiceSettings.postHogHost = url
        return this
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path.trimEnd('/')
            val input = exchange.requestBody.let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
            }
            val text = input.readBytes().decodeToString()
            val body = if (text.isBlank()) null else json.fromJson(text) as? Map<*, *>
            val (status, answer) = when {
                path == "/array/$apiKey/config" -> 200 to mapOf("hasFeatureFlags" to false)
                exchange.requestMethod != "POST" -> 404 to mapOf("detail" to "Not found")
                body?.get("api_key") != apiKey -> 401 to mapOf("detail" to "Project API key invalid")
                path == "/batch" -> {
                    (body["batch"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach { events += it }
                    200 to mapOf("status" to 1)
                }
                path == "/flags" -> 200 to mapOf("flags" to emptyMap<String, Any>(), "featureFlags" to emptyMap<String, Any>(),
                    "featureFlagPayloads" to emptyMap<String, Any>(), "errorsWhileComputingFlags" to false)
                else -> 404 to mapOf("detail" to "Not found")
            }
            val bytes = json.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}
