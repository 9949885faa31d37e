// A stand-in for the two download hosts the app names: the model file host (Hugging Face in the
// app's default settings) and the question-bank proxy (QuestionBankManifestClient's base). It runs
// in-process on 127.0.0.1 (ephemeral port) for the tests and the start command; it is neither
// service. It serves a .litertlm model file (plain bytes, for the LiteRT-LM stand-in in
// stubs/litertlm), the question-bank manifest, and the question files it holds: those under
// stubs/question-bank/ at start, plus any put by a test. Each manifest entry takes its subject, exam
// type and year from the file's first item, its count from the number of items and its sha256 from
// the file's bytes, unless the caller declares others.
// Use: val s = DownloadStandIn().start(); point modelDownloadUrl at s.modelUrl and
// questionBankBase at s.questionBankBase (or call s.pointSettings()); s.stop().
package stubs.downloads

import com.example.data.api.ServiceSettings
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class DownloadStandIn(private val questionBankDir: File = File("stubs/question-bank")) {
    private class QuestionFile(val body: ByteArray, val entry: Map<String, Any>)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val questionFiles = ConcurrentHashMap<String, QuestionFile>()
    private var server: HttpServer? = null

    /** The model file served at [modelUrl]: a header line, then filler bytes. */
    var modelBytes: ByteArray = ("LITERTLM stand-in model\n".toByteArray() + ByteArray(256 * 1024) { (it % 251).toByte() })

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"
    val modelUrl: String get() = url + "models/granite-4.0-350m_q8_ekv1280.litertlm?download=true"
    val questionBankBase: String get() = url + "question-bank/"

    fun start(): DownloadStandIn {
        questionBankDir.walkTopDown().filter { it.isFile && it.name.endsWith(".json") }.forEach { file ->
            putQuestionFile(file.relativeTo(questionBankDir).invariantSeparatorsPath, file.readText())
        }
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

    /** Points the app's download settings at this stand-in. */
    fun pointSettings(): DownloadStandIn {
        ServiceSettings.modelDownloadUrl = modelUrl
        ServiceSettings.questionBankBase = questionBankBase
        return this
    }

    /**
     * Serves [body] at question-bank/[path] and lists it in the manifest, with [count] and
     * [sha256] as declared, or else as counted and hashed here.
     */
    fun putQuestionFile(path: String, body: String, count: Int? = null, sha256: String? = null) {
        val items = json.fromJson(body) as List<*>
        val first = items.firstOrNull() as? Map<*, *> ?: emptyMap<String, Any>()
        val bytes = body.toByteArray(Charsets.UTF_8)
        questionFiles[path] = QuestionFile(
            bytes,
            mapOf(
                "subject" to (first["subject"] ?: ""),
                "examType" to (first["examType"] ?: "WAEC"),
                "examYear" to ((first["examYear"] as? Number)?.toInt() ?: 0),
                "path" to path,
                "count" to (count ?: items.size),
                "sha256" to (sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }),
            )
        )
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = exchange.requestURI.path.removePrefix("/")
            val body: ByteArray? = when {
                exchange.requestMethod != "GET" -> null
                // Any name under models/ ending in .litertlm gets the same modelBytes, and the
                // query is ignored. The real model host returns each file path's own file, or a
                // 404.
                path.startsWith("models/") && path.endsWith(".litertlm") -> modelBytes
                path == "question-bank/manifest-v1.json" ->
                    json.toJson(mapOf("files" to questionFiles.values.map { it.entry }.sortedBy { it["path"] as String }))
                        .toByteArray(Charsets.UTF_8)
                path.startsWith("question-bank/") -> questionFiles[path.removePrefix("question-bank/")]?.body
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".json")) "application/json" else "application/octet-stream")
            // Range headers are ignored and the whole body always comes with status 200. The real
            // model host answers range requests with partial content.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
