// A stand-in for the app's Supabase project and for a DNS-over-HTTPS resolver, run in-process on
// 127.0.0.1 by the tests and the start command. It is not Supabase: it was written from what the
// app's SupabaseApiService sends and what its callers read. Auth is a plain stand-in (users and
// tokens kept in memory; confirmation and recovery links are logged, not mailed). rest/v1 keeps
// table rows and answers the PostgREST filters the app sends (eq., gt., select, Prefer
// resolutions) and the rpc/ functions it calls, taking the user from the bearer token. Roles and
// premium are only what an admin sets; accounts whose email is in adminEmails start as admins.
// /resolve answers DNS-over-HTTPS JSON from a small table of domains.
// Use: val s = SupabaseStandIn().start(); point the settings at s.url, s.anonKey, s.dnsUrl; s.stop().
package stubs.supabase

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SupabaseStandIn(private val adminEmails: Set<String> = emptySet()) {
    data class Mail(val to: String, val kind: String, val link: String)

    val anonKey: String = "stand-in-anon-" + UUID.randomUUID()
    /** Confirmation and recovery links, in the order they were "sent". */
    val mails: MutableList<Mail> = CopyOnWriteArrayList()

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"
    val dnsUrl: String get() = url + "resolve"

    fun start(): SupabaseStandIn {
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

    private class Refusal(val status: Int, message: String) : Exception(message)
    private class User(val id: String, val email: String, var passwordHash: String, var confirmedAt: String?, val metadata: Map<*, *>)

    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private val users = mutableMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val confirmationTokens = mutableMapOf<String, String>()
    private val recoveryTokens = mutableMapOf<String, String>()
    private val progressEventIds = mutableSetOf<String>()
    private val collaborators = mutableListOf<MutableMap<String, Any?>>()
    private val referrals = mutableListOf<MutableMap<String, Any?>>()

    /** Each table with its primary key. */
    private val keys = mapOf(
        "profiles" to listOf("id"),
        "user_progress" to listOf("user_id", "subject", "exam_type", "exam_year"),
        "learning_progress" to listOf("user_id", "subject_id", "topic_id"),
        "question_attempts" to listOf("id"),
        "flashcard_progress" to listOf("user_id", "card_id"),
        "achievements" to listOf("user_id", "achievement_key"),
        "quiz_questions" to listOf("id"),
        "app_config" to listOf("id"),
    )
    private val tables = keys.keys.associateWith { mutableListOf<MutableMap<String, Any?>>() }
    private var nextQuestionId = 1
    private val protectedProfileColumns = setOf("role", "is_verified", "learning_preferences", "email_confirmed_at")

    /** Domain -> record type -> answers. */
    private val dnsRecords = mapOf(
        "mail.example" to mapOf("MX" to listOf("10 mx.mail.example."), "A" to listOf("192.0.2.10")),
        "school.example" to mapOf("A" to listOf("192.0.2.20")),
        "acmestudy.example" to mapOf("MX" to listOf("10 mx.acmestudy.example.")),
        "acmestudy-alt.example" to mapOf("MX" to listOf("10 mx.acmestudy-alt.example.")),
    )
    private val dnsTypes = mapOf("A" to 1, "MX" to 15, "AAAA" to 28)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange) }
        } catch (refusal: Refusal) {
            // Every error body carries only message, whereas PostgREST errors also carry code,
            // details and hint, and Supabase Auth errors have their own fields. Any other
            // exception thrown while routing becomes 400 with its message.
            refusal.status to mapOf("message" to refusal.message)
        } catch (e: Exception) {
            400 to mapOf("message" to (e.message ?: e.toString()))
        }
        val bytes = if (body == null) null else json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1L)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (path == "/resolve") return 200 to resolve(query["name"].orEmpty(), query["type"].orEmpty())
        if (path == "/auth/v1/verify") return verify(exchange, query)
        if (exchange.requestHeaders.getFirst("apikey") != anonKey) throw Refusal(401, "Invalid API key")
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) null else json.fromJson(text)
        // Signing up, signing in and asking for mail need no session; a stale token is ignored there.
        val public = path.removePrefix("/auth/v1/") in setOf("signup", "token", "resend", "recover")
        val caller = if (public) null else caller(exchange.requestHeaders.getFirst("Authorization"))
        return when {
            path.startsWith("/auth/v1/") -> auth(method, path.removePrefix("/auth/v1/"), query, body as? Map<*, *>, caller)
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body as? Map<*, *> ?: emptyMap<String, Any?>(), caller)
            path.startsWith("/rest/v1/") -> rest(method, path.removePrefix("/rest/v1/"), query, body, caller,
                exchange.requestHeaders.getFirst("Prefer").orEmpty())
            else -> throw Refusal(404, "No route for $path")
        }
    }

    // --- Auth ---

    private fun caller(authorization: String?): User? {
        val token = authorization?.removePrefix("Bearer ")?.trim() ?: return null
        if (token == anonKey) return null
        return accessTokens[token]?.let(users::get) ?: throw Refusal(401, "Invalid or expired token")
    }

    private fun requireUser(caller: User?): User = caller ?: throw Refusal(401, "Sign in first")

    /**
     * Passwords are kept as a SHA-256 hex digest, whereas Supabase Auth stores bcrypt hashes. Only
     * equality of digests is ever checked, so the app sees the same accept or refuse outcome.
     */
    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    /**
     * The user object carries only id, email, email_confirmed_at and user_metadata. Supabase Auth
     * also returns fields such as aud, role, app_metadata and created_at.
     */
    private fun userJson(user: User) = mapOf(
        "id" to user.id, "email" to user.email, "email_confirmed_at" to user.confirmedAt, "user_metadata" to user.metadata
    )

    /**
     * Both tokens are random hex strings looked up in memory, not the JWTs Supabase Auth issues.
     * Nothing expires them despite expires_in. An access token stops working only on logout or
     * account deletion, and a refresh token also when it is used.
     */
    private fun session(user: User): Map<String, Any?> {
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return mapOf("access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
            "refresh_token" to refresh, "user" to userJson(user))
    }

    private fun mail(to: String, kind: String, link: String) {
        mails += Mail(to, kind, link)
        println("[supabase stand-in] $kind mail to $to: $link")
    }

    private fun sendConfirmation(user: User) {
        val token = newToken()
        confirmationTokens[token] = user.id
        mail(user.email, "confirmation", "${url}auth/v1/verify?token=$token&type=signup")
    }

    private fun userByEmail(email: Any?) = users.values.firstOrNull { it.email == email?.toString()?.trim()?.lowercase() }

    private fun profile(userId: String) = tables.getValue("profiles").firstOrNull { it["id"] == userId }

    private fun auth(method: String, path: String, query: Map<String, String>, body: Map<*, *>?, caller: User?): Pair<Int, Any?> =
        when ("$method $path") {
            "POST signup" -> {
                val email = body?.get("email")?.toString()?.trim()?.lowercase().orEmpty()
                val password = body?.get("password")?.toString().orEmpty()
                if (email.isBlank() || password.isBlank()) throw Refusal(400, "Email and password are required")
                if (userByEmail(email) != null) throw Refusal(422, "User already registered")
                val metadata = body?.get("data") as? Map<*, *> ?: emptyMap<String, Any?>()
                val user = User(UUID.randomUUID().toString(), email, hash(password), null, metadata)
                users[user.id] = user
                tables.getValue("profiles") += mutableMapOf(
                    "id" to user.id, "email" to email,
                    "display_name" to (metadata["display_name"]?.toString()?.ifBlank { null } ?: email.substringBefore('@')),
                    "role" to if (email in adminEmails) "admin" else "user",
                    "is_verified" to false, "email_confirmed_at" to null, "learning_preferences" to null,
                    "created_at" to Instant.now().toString(),
                )
                sendConfirmation(user)
                200 to mapOf("user" to userJson(user))
            }
            "POST token" -> when (query["grant_type"]) {
                "password" -> {
                    // A password sign-in succeeds whether or not the email has been confirmed,
                    // whereas Supabase Auth refuses unconfirmed addresses when email confirmation
                    // is turned on.
                    val user = userByEmail(body?.get("email"))
                    if (user == null || user.passwordHash != hash(body?.get("password")?.toString().orEmpty())) {
                        throw Refusal(400, "Invalid login credentials")
                    }
                    200 to session(user)
                }
                "refresh_token" -> {
                    val userId = refreshTokens.remove(body?.get("refresh_token")?.toString())
                        ?: throw Refusal(400, "Invalid Refresh Token: Refresh Token Not Found")
                    200 to session(users.getValue(userId))
                }
                else -> throw Refusal(400, "Unsupported grant type")
            }
            "POST logout" -> {
                val user = requireUser(caller)
                accessTokens.values.removeAll { it == user.id }
                refreshTokens.values.removeAll { it == user.id }
                204 to null
            }
            "GET user" -> 200 to userJson(requireUser(caller))
            "PUT user" -> {
                val user = requireUser(caller)
                // Only password is read from the body here. An email or data change that Supabase
                // Auth would apply is ignored, and a body without a password gets 422.
                user.passwordHash = hash(body?.get("password")?.toString()?.ifBlank { null } ?: throw Refusal(422, "Password is required"))
                200 to userJson(user)
            }
            "POST resend" -> {
                userByEmail(body?.get("email"))?.takeIf { it.confirmedAt == null }?.let(::sendConfirmation)
                200 to emptyMap<String, Any?>()
            }
            "POST recover" -> {
                userByEmail(body?.get("email"))?.let { user ->
                    val token = newToken()
                    recoveryTokens[token] = user.id
                    val redirect = URLEncoder.encode(query["redirect_to"] ?: body?.get("redirect_to")?.toString().orEmpty(), "UTF-8")
                    mail(user.email, "recovery", "${url}auth/v1/verify?token=$token&type=recovery&redirect_to=$redirect")
                }
                200 to emptyMap<String, Any?>()
            }
            else -> throw Refusal(404, "No auth route $method $path")
        }

    /** Following a mailed link: a confirmation marks the email confirmed; a recovery link signs in. */
    private fun verify(exchange: HttpExchange, query: Map<String, String>): Pair<Int, Any?> {
        val token = query["token"].orEmpty()
        return when (query["type"]) {
            "signup" -> {
                // Following a confirmation link here returns 200 JSON and starts no session,
                // whereas Supabase's verify link redirects to the site with a session in the URL
                // fragment, as the recovery branch below does.
                val user = confirmationTokens.remove(token)?.let(users::get) ?: throw Refusal(403, "Email link is invalid or has expired")
                user.confirmedAt = Instant.now().toString()
                profile(user.id)?.set("email_confirmed_at", user.confirmedAt)
                200 to mapOf("message" to "Email confirmed")
            }
            "recovery" -> {
                val user = recoveryTokens.remove(token)?.let(users::get) ?: throw Refusal(403, "Email link is invalid or has expired")
                val s = session(user)
                val fragment = "access_token=${s["access_token"]}&refresh_token=${s["refresh_token"]}" +
                    "&expires_in=3600&token_type=bearer&type=recovery"
                exchange.responseHeaders.add("Location", "${query["redirect_to"].orEmpty()}#$fragment")
                303 to null
            }
            else -> throw Refusal(400, "Unknown link type")
        }
    }

    // --- rest/v1 tables ---

    private fun roleOf(user: User?) = user?.let { profile(it.id)?.get("role")?.toString() }

    private fun requireAdmin(caller: User?): User {
        val user = requireUser(caller)
        if (roleOf(user) != "admin") throw Refusal(403, "Only an admin may do this")
        return user
    }

    private fun visible(table: String, caller: User?, row: Map<String, Any?>): Boolean = when (table) {
        "quiz_questions", "app_config" -> true
        "profiles" -> caller != null && (roleOf(caller) == "admin" || row["id"] == caller.id)
        else -> caller != null && row["user_id"] == caller.id
    }

    private fun checkWrite(table: String, caller: User?, row: Map<String, Any?>, columns: Set<String>) {
        val allowed = when (table) {
            "quiz_questions" -> roleOf(caller) == "admin" || roleOf(caller) == "moderator"
            "app_config" -> roleOf(caller) == "admin"
            "profiles" -> roleOf(caller) == "admin" ||
                (caller != null && row["id"] == caller.id && columns.none { it in protectedProfileColumns })
            "achievements" -> caller != null && row["user_id"] == caller.id
            else -> false // the progress tables are written only through their rpc functions
        }
        if (!allowed) throw Refusal(403, "Permission denied for table $table")
    }

    /** Numbers compare as numbers, timestamps as instants, the rest as text. */
    private fun compare(value: Any?, text: String): Int? {
        if (value == null) return null
        if (value is Number) text.toDoubleOrNull()?.let { return value.toDouble().compareTo(it) }
        val a = runCatching { Instant.parse(value.toString()) }.getOrNull()
        val b = runCatching { Instant.parse(text) }.getOrNull()
        if (a != null && b != null) return a.compareTo(b)
        return value.toString().compareTo(text)
    }

    private fun matches(row: Map<String, Any?>, filters: Map<String, String>) = filters.all { (column, expression) ->
        val operand = expression.substringAfter('.')
        when (expression.substringBefore('.')) {
            "eq" -> compare(row[column], operand) == 0
            "gt" -> (compare(row[column], operand) ?: 0) > 0
            else -> throw Refusal(400, "Unsupported filter $expression")
        }
    }

    private fun sameKey(table: String, a: Map<String, Any?>, b: Map<*, *>) =
        keys.getValue(table).all { column -> compare(a[column], b[column].toString()) == 0 }

    private fun rest(method: String, table: String, query: Map<String, String>, body: Any?, caller: User?, prefer: String): Pair<Int, Any?> {
        val rows = tables[table] ?: throw Refusal(404, "Relation $table does not exist")
        // Every query parameter but select is read as a filter. So order, limit and offset, which
        // PostgREST accepts, are refused here with 400, just like any operator other than eq and
        // gt (for example order=name.asc reads "name" as the operator).
        val filters = query - "select"
        return when (method) {
            "GET" -> {
                // Only a plain comma-separated column list is understood. PostgREST renames, casts
                // and embedded resources are not, so a column written as alias:name is looked up
                // under that whole text and comes back null.
                val columns = query["select"]?.takeIf { it != "*" }?.split(',')?.map(String::trim)
                200 to rows.filter { matches(it, filters) }.mapNotNull { row ->
                    when {
                        visible(table, caller, row) -> columns?.associateWith { row[it] } ?: row
                        // Sign-up asks whether an address has an account before there is a session.
                        table == "profiles" && "email" in filters -> mapOf("email" to row["email"])
                        else -> null
                    }
                }
            }
            "POST" -> {
                // An on_conflict query parameter is ignored here. Duplicates are always found by
                // the table's primary key in keys, whereas PostgREST upserts on the columns
                // on_conflict names.
                val incoming = (body as? List<*> ?: listOf(body)).map { (it as Map<*, *>).entries.associate { (k, v) -> k.toString() to v } }
                for (values in incoming) {
                    val row = values.toMutableMap()
                    if (table == "quiz_questions" && row["id"] == null) row["id"] = nextQuestionId++
                    if (table == "app_config" && row["id"] == null) row["id"] = 1
                    val existing = rows.firstOrNull { sameKey(table, it, row) }
                    when {
                        existing == null -> { checkWrite(table, caller, row, row.keys); rows += row }
                        "resolution=ignore-duplicates" in prefer -> Unit
                        "resolution=merge-duplicates" in prefer -> {
                            checkWrite(table, caller, existing + row, values.keys)
                            existing.putAll(row)
                        }
                        else -> throw Refusal(409, "Duplicate key in $table")
                    }
                }
                // The answer is always 201 with no body. A Prefer of return=representation, which
                // makes PostgREST send the written rows back, has no effect here.
                201 to null
            }
            "PATCH" -> {
                val changes = (body as Map<*, *>).entries.associate { (k, v) -> k.toString() to v }
                val targets = rows.filter { matches(it, filters) }
                targets.forEach { checkWrite(table, caller, it + changes, changes.keys) }
                targets.forEach { it.putAll(changes) }
                204 to null
            }
            "DELETE" -> {
                val targets = rows.filter { matches(it, filters) }
                targets.forEach { checkWrite(table, caller, it, emptySet()) }
                rows.removeAll(targets)
                204 to null
            }
            else -> throw Refusal(405, "Method $method not allowed")
        }
    }

    // --- rest/v1/rpc functions ---

    private fun rpc(name: String, body: Map<*, *>, caller: User?): Pair<Int, Any?> = when (name) {
        "delete_user_account" -> {
            val user = requireUser(caller)
            users.remove(user.id)
            accessTokens.values.removeAll { it == user.id }
            refreshTokens.values.removeAll { it == user.id }
            tables.values.forEach { rows -> rows.removeAll { it["id"] == user.id || it["user_id"] == user.id } }
            204 to null
        }
        "record_progress_event" -> {
            val user = requireUser(caller)
            val eventId = body["event_id"]?.toString() ?: throw Refusal(400, "event_id is required")
            // An event id already recorded is acknowledged again without counting twice.
            if (progressEventIds.add(eventId)) {
                val key = mapOf("user_id" to user.id, "subject" to body["subject"], "exam_type" to body["exam_type"], "exam_year" to body["exam_year"])
                val rows = tables.getValue("user_progress")
                val row = rows.firstOrNull { sameKey("user_progress", it, key) }
                    ?: key.toMutableMap<String, Any?>().apply {
                        putAll(mapOf("questions_attempted" to 0.0, "questions_correct" to 0.0, "xp_earned" to 0.0))
                        rows += this
                    }
                for (column in listOf("questions_attempted", "questions_correct", "xp_earned")) {
                    row[column] = (row[column] as Number).toDouble() + ((body[column] as? Number)?.toDouble() ?: 0.0)
                }
                row["last_updated"] = Instant.now().toString()
            }
            204 to null
        }
        "sync_learning_progress" -> 200 to syncRow("learning_progress", body, caller)
        "record_question_attempt" -> 200 to syncRow("question_attempts", body, caller)
        "sync_flashcard_progress" -> 200 to syncRow("flashcard_progress", body, caller)
        "set_user_verification" -> {
            requireAdmin(caller)
            val row = profile(body["target_user_id"].toString()) ?: throw Refusal(404, "No such user")
            row["is_verified"] = body["verified"] == true
            200 to mapOf("user_id" to row["id"], "is_verified" to row["is_verified"])
        }
        "create_collaborator" -> 200 to createCollaborator(requireAdmin(caller), body)
        "set_collaborator_status" -> {
            requireAdmin(caller)
            val status = body["status"]?.toString()
            if (status !in setOf("ACTIVE", "PAUSED", "ENDED")) throw Refusal(400, "Unknown status $status")
            val row = collaborators.firstOrNull { it["collaborator_id"] == body["collaborator_id"] } ?: throw Refusal(404, "No such collaborator")
            row["status"] = status
            200 to row
        }
        "get_admin_referral_report" -> {
            requireAdmin(caller)
            200 to collaborators.map { c ->
                val theirs = referrals.filter { it["collaborator_id"] == c["collaborator_id"] }
                mapOf("collaborator_id" to c["collaborator_id"], "display_name" to c["display_name"],
                    "referral_key_hint" to c["referral_key_hint"], "status" to c["status"],
                    "total_signups" to theirs.count { inTerm(c, it) }, "overall_signups" to theirs.size)
            }
        }
        "get_admin_account_directory" -> {
            requireAdmin(caller)
            val query = body["query"]?.toString()?.trim().orEmpty()
            200 to tables.getValue("profiles").filter {
                query.isBlank() || listOf(it["email"], it["display_name"]).any { v -> v.toString().contains(query, ignoreCase = true) }
            }.map {
                mapOf("user_id" to it["id"], "email" to it["email"], "display_name" to it["display_name"],
                    "already_collaborator" to collaborators.any { c -> c["collaborator_id"] == it["id"] },
                    "verified" to it["is_verified"], "is_verified" to it["is_verified"],
                    "email_confirmed_at" to it["email_confirmed_at"], "learning_preferences" to it["learning_preferences"])
            }
        }
        "get_my_referral_summary" -> {
            val user = requireUser(caller)
            val own = collaborators.firstOrNull { it["collaborator_id"] == user.id }
            val theirs = referrals.filter { it["collaborator_id"] == user.id }
            200 to mapOf("is_collaborator" to (own != null), "display_name" to own?.get("display_name"),
                "referral_key_hint" to own?.get("referral_key_hint"), "status" to own?.get("status"),
                "total_signups" to theirs.size,
                "qualifying_referrals" to theirs.count { users[it["referred_user_id"]]?.confirmedAt != null })
        }
        "get_my_referral_activity" -> {
            val user = requireUser(caller)
            200 to referrals.filter { it["collaborator_id"] == user.id }.map { it - "collaborator_id" }
        }
        "validate_referral_key" -> {
            val collaborator = collaboratorByKey(body["referral_key"])
            200 to when {
                collaborator == null -> mapOf("valid" to false, "reusable" to false, "message" to "This collaborator code was not found.")
                !isActive(collaborator) -> mapOf("valid" to false, "reusable" to false, "display_name" to collaborator["display_name"],
                    "message" to "This collaborator code is paused, expired, or ended.")
                else -> mapOf("valid" to true, "reusable" to true, "display_name" to collaborator["display_name"])
            }
        }
        "attribute_referral" -> {
            val user = requireUser(caller)
            val collaborator = collaboratorByKey(body["referral_key"])?.takeIf(::isActive)
                ?: throw Refusal(400, "Referral key is invalid or inactive")
            if (collaborator["collaborator_id"] == user.id) throw Refusal(400, "A collaborator cannot redeem their own key")
            if (referrals.any { it["referred_user_id"] == user.id }) throw Refusal(409, "A referral is already attributed to this account")
            referrals += mutableMapOf("collaborator_id" to collaborator["collaborator_id"], "referred_user_id" to user.id,
                "referred_email" to user.email, "source_app" to body["source_app"], "attributed_at" to Instant.now().toString())
            200 to mapOf("attributed" to true, "display_name" to collaborator["display_name"])
        }
        else -> throw Refusal(404, "Function $name does not exist")
    }

    /** Keeps the row unless the stored one is newer by version, then by updated_at. */
    private fun syncRow(table: String, body: Map<*, *>, caller: User?): Map<String, Any?> {
        val user = requireUser(caller)
        if (body["user_id"] != user.id) throw Refusal(403, "user_id is not the signed-in user")
        val row = body.entries.associate { (k, v) -> k.toString() to v }.toMutableMap()
        val rows = tables.getValue(table)
        val existing = rows.firstOrNull { sameKey(table, it, row) }
        if (existing != null) {
            val version = compare(existing["version"], row["version"].toString()) ?: 0
            val newer = version > 0 || version == 0 && (compare(existing["updated_at"], row["updated_at"].toString()) ?: 0) > 0
            if (newer) return mapOf("accepted" to false, "remote" to existing)
            rows.remove(existing)
        }
        rows += row
        return mapOf("accepted" to true)
    }

    private fun createCollaborator(admin: User, body: Map<*, *>): Map<String, Any?> {
        val email = body["email"]?.toString()?.trim()?.lowercase()
        val account = tables.getValue("profiles").firstOrNull { it["email"] == email }
            ?: throw Refusal(400, "No registered account uses $email")
        collaborators.firstOrNull { it["collaborator_id"] == account["id"] }?.let { existing ->
            return mapOf("already_collaborator" to true, "collaborator_email" to email,
                "total_signups" to referrals.count { it["collaborator_id"] == existing["collaborator_id"] })
        }
        val key = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val row = mutableMapOf<String, Any?>(
            "collaborator_id" to account["id"], "collaborator_email" to email,
            "display_name" to (body["display_name"]?.toString()?.ifBlank { null } ?: account["display_name"]),
            "referral_key" to key, "referral_key_hint" to key.takeLast(4), "status" to "ACTIVE",
            "term_start" to LocalDate.now().toString(), "term_end" to body["term_end"]?.toString(),
            "created_by" to admin.id,
        )
        collaborators += row
        return row + mapOf("already_collaborator" to false, "total_signups" to 0)
    }

    private fun collaboratorByKey(key: Any?) =
        collaborators.firstOrNull { it["referral_key"] == key?.toString()?.trim()?.uppercase() }

    private fun termEnd(collaborator: Map<String, Any?>) =
        runCatching { LocalDate.parse(collaborator["term_end"].toString().take(10)) }.getOrNull()

    private fun isActive(collaborator: Map<String, Any?>) =
        collaborator["status"] == "ACTIVE" && termEnd(collaborator)?.let { !it.isBefore(LocalDate.now()) } != false

    private fun inTerm(collaborator: Map<String, Any?>, referral: Map<String, Any?>): Boolean {
        val day = referral["attributed_at"].toString().take(10)
        return day >= collaborator["term_start"].toString() && termEnd(collaborator)?.let { day <= it.toString() } != false
    }

    // --- DNS-over-HTTPS JSON ---

    private fun resolve(name: String, type: String): Map<String, Any?> {
        val domain = name.trimEnd('.').lowercase()
        val records = dnsRecords[domain] ?: return mapOf("Status" to 3, "Question" to listOf(mapOf("name" to "$domain.", "type" to dnsTypes[type])))
        val answers = records[type.uppercase()].orEmpty().map {
            mapOf("name" to "$domain.", "type" to dnsTypes[type.uppercase()], "TTL" to 300, "data" to it)
        }
        return mapOf("Status" to 0, "Question" to listOf(mapOf("name" to "$domain.", "type" to dnsTypes[type.uppercase()])))
            .plus(if (answers.isEmpty()) emptyMap() else mapOf("Answer" to answers))
    }
}
