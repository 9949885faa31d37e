/*
 * Loads one subject, exam type and year question set for the quiz. A manifest, taken from the
 * cached file, the bundled asset or the network, supplies the matching entry's remote path,
 * expected question count and SHA-256 hash. A cached set is used while its hash still matches.
 * Otherwise the set is downloaded, hash-checked, parsed and checked against the entry, then
 * committed through a temp file and a rename. refreshManifest overwrites the cached manifest,
 * which readManifest then prefers over the bundled asset; both public calls run on the IO
 * dispatcher and report errors through Result.
 */
package com.example.data.api

import android.content.Context
import android.util.Log
import com.example.data.model.QuizQuestion
import com.example.data.seed.SeedQuestionLoader
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves question files through the v1 manifest (cached, bundled, or downloaded),
 * then downloads, checksum-verifies, and caches only the requested question file.
 */
object QuestionBankManifestClient {
    /**
     * A getter, so ServiceSettings is read on every access; URLs join base and path with no
     * separator added.
     */
    private val PROXY_BASE get() = ServiceSettings.questionBankBase
    private const val MANIFEST_PATH = "manifest-v1.json"
    private const val CACHE_DIR = "question-bank-cache-v1"
    private val client = OkHttpClient()
    private const val TAG = "QuestionBankManifestClient"

    /**
     * One manifest row; count and sha256 are what a cached or downloaded body must match.
     */
    data class FileEntry(
        val subject: String,
        val examType: String,
        val examYear: Int,
        val path: String,
        val count: Int,
        val sha256: String,
    )

    suspend fun loadQuestionSet(
        context: Context,
        subject: String,
        examType: String,
        examYear: Int,
    ): Result<List<QuizQuestion>> = withContext(Dispatchers.IO) {
        runCatching {
            // A set with no manifest entry succeeds with an empty list rather than failing.
            val entry = readManifest(context, subject, examType, examYear)
                ?: return@runCatching emptyList()
            val cached = cacheFile(context, entry)
            val cachedText = cached.takeIf { it.isFile }?.readText()
            // A cached file is trusted only after its hash is recomputed; parse or count errors
            // still fail the whole load.
            if (cachedText != null && verify(cachedText, entry.sha256)) {
                return@runCatching parseAndValidate(cachedText, entry)
            }
            // Deletes a cached file that failed the hash so it is replaced by the download below.
            cachedText?.let { cached.delete() }

            val request = Request.Builder().url(PROXY_BASE + entry.path).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Question file download failed: HTTP ${response.code}")
                }
                // A missing body becomes an empty string, which the blank check then rejects.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) throw IllegalArgumentException("Question file was empty")
                if (!verify(body, entry.sha256)) {
                    throw IllegalArgumentException("Question file checksum mismatch")
                }
                // Parsing and validating before writing means a body that fails the count or
                // metadata checks is never cached.
                val questions = parseAndValidate(body, entry)
                cached.parentFile?.mkdirs()
                // Writing a temp file and renaming it keeps the cache path holding either the old
                // file or a complete new one.
                val tmp = File(cached.parentFile, "${cached.name}.tmp")
                tmp.writeText(body)
                if (!tmp.renameTo(cached)) {
                    tmp.delete()
                    throw IllegalStateException("Could not commit question-file cache")
                }
                questions
            }
        }.onFailure {
            // Only logs; the failed Result is still returned to the caller.
            Log.w(TAG, "Question-set load failed for $subject/$examType/$examYear", it)
        }
    }

    suspend fun refreshManifest(context: Context): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(PROXY_BASE + MANIFEST_PATH).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Manifest download failed: HTTP ${response.code}")
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) throw IllegalArgumentException("Manifest was empty")
                // getJSONArray throws when "files" is absent, so a manifest without it is neither
                // cached nor counted; the entry count is the result.
                val files = JSONArray(JSONObject(body).getJSONArray("files").toString()).length()
                val cached = File(context.filesDir, "$CACHE_DIR/$MANIFEST_PATH")
                cached.parentFile?.mkdirs()
                val tmp = File(cached.parentFile, "${cached.name}.tmp")
                tmp.writeText(body)
                if (!tmp.renameTo(cached)) throw IllegalArgumentException("Could not commit manifest cache")
                files
            }
        }
    }

    private fun readManifest(context: Context, subject: String, examType: String, examYear: Int): FileEntry? {
        val cached = File(context.filesDir, "$CACHE_DIR/$MANIFEST_PATH")
        // Order: cached manifest, else the bundled asset if readable and non-blank, else a
        // download. A cached file is not blank-checked here, so an empty one ends at the check
        // below.
        val body = when {
            cached.isFile -> cached.readText()
            else -> runCatching {
                context.assets.open("question_bank_manifest_v1.json").bufferedReader().use { it.readText() }
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: client.newCall(Request.Builder().url(PROXY_BASE + MANIFEST_PATH).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string().orEmpty().also { downloaded ->
                    if (downloaded.isNotBlank()) {
                        cached.parentFile?.mkdirs()
                        // Caches the downloaded manifest so later lookups skip the network.
                        File(cached.parentFile, "${cached.name}.tmp").apply { writeText(downloaded); renameTo(cached) }
                    }
                }
            }
        }
        if (body.isBlank()) return null
        val files = JSONObject(body).optJSONArray("files") ?: return null
        // Matching trims and ignores case; the first matching entry wins, and an entry without
        // examYear (read as -1) matches only a request for year -1.
        val wantSubject = subject.trim().lowercase()
        val wantType = examType.trim().uppercase()
        for (i in 0 until files.length()) {
            val item = files.getJSONObject(i)
            if (item.optString("subject").trim().lowercase() == wantSubject &&
                item.optString("examType").trim().uppercase() == wantType &&
                item.optInt("examYear", -1) == examYear
            ) {
                // Fields keep their raw manifest spelling; a missing path, count or sha256 throws
                // and fails the load.
                return FileEntry(
                    subject = item.getString("subject"),
                    examType = item.getString("examType"),
                    examYear = item.getInt("examYear"),
                    path = item.getString("path"),
                    count = item.getInt("count"),
                    sha256 = item.getString("sha256"),
                )
            }
        }
        return null
    }

    private fun cacheFile(context: Context, entry: FileEntry): File {
        // Example: "Further Maths", "MOCK", 2020 gives
        // question-bank-cache-v1/further-maths/mock/2020.json.
        val subject = entry.subject.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        return File(context.filesDir, "$CACHE_DIR/$subject/${entry.examType.lowercase()}/${entry.examYear}.json")
    }

    private fun parseAndValidate(body: String, entry: FileEntry): List<QuizQuestion> {
        val questions = SeedQuestionLoader.parse(body)
        if (questions.size != entry.count) {
            throw IllegalArgumentException("Question count mismatch: expected ${entry.count}, got ${questions.size}")
        }
        // Every question must carry the entry's subject, type and year, compared ignoring case but
        // not trimmed.
        val allMatch = questions.all {
            it.subject.equals(entry.subject, ignoreCase = true) &&
                it.examType.equals(entry.examType, ignoreCase = true) &&
                it.examYear == entry.examYear
        }
        if (!allMatch) throw IllegalArgumentException("Question metadata does not match manifest entry")
        return questions
    }

    private fun verify(body: String, expected: String): Boolean {
        // Hashes the text re-encoded as UTF-8, then compares two lowercase hex digits per byte
        // with the trimmed expected value, ignoring case.
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.equals(expected.trim(), ignoreCase = true)
    }
}
