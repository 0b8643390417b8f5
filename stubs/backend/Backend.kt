/*
 * Stand-in for the app's mobile backend, which can't be had here: the REST API under Mobile/ that
 * api/MelroRelApiService declares, and (in Hub.kt) the SignalR hub at /mass that
 * services/SignalRService connects to. One OkHttp MockWebServer serves both on 127.0.0.1, on the
 * port of the system property campusshield.api.url (47911 by default; the app reads the same
 * property, and campusshield.hub.url for the hub). Institutions, their settings, features,
 * resources, tip categories, notification lists, map pins, geofence polygons and dispatch numbers,
 * and the known users, come from backend-data.json in stubs/data (read from the classpath).
 * Everything the app sends is kept in memory until reset().
 *
 * A request acts for the user whose token it carries ("Authorization: 911Auth <token>"), else for
 * the user its session cookie has signed in; a session is made (cookie "session") on first contact.
 * Registration: CheckRegistrationDetails matches the email's domain to institutions and looks the
 * email and phone up among the users; RequestVerification makes a 6-digit code for the session's
 * email or phone and prints it; Verify checks it; ConfirmRegistration (or, after SignInRequest and
 * the phone code, GetUserBySession) gives the user a token.
 *
 * API for tests and the start command:
 *   Backend.shared()                  starts the stand-in once; later calls return it (one holds
 *                                     the port per JVM: a call from another class loader, such as
 *                                     Robolectric's, takes it over, so call it in each test)
 *   backend.reset()                   fresh state from the data file (sessions and codes dropped)
 *   backend.codeFor(address)          last verification code sent to that email or phone (or null)
 *   backend.codes                     every code issued since reset(): type, address, code
 *   backend.login(email)              gives a user a token (a logged-in device) and returns the User
 *   backend.user(email), users        users as stored: pin, photo, contacts, listIds, token, device
 *   backend.tips, attachments, chatSessions, chats(sessionId), timers, trackers, panics, file(name)
 *                                     what the app sent, as stored (JSON objects as received, plus
 *                                     the ids and state the stand-in gave them; file(user.userPhoto)
 *                                     is the profile picture's bytes)
 *   backend.replyToChat(sessionId, sender, message, userType = "operator")
 *                                     stores the reply and sends it to the app as "chatToMobile"
 *   backend.url, backend.hubUrl, backend.close()
 * main() starts it alone; each line typed there, "SESSIONID message", is an operator reply.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend private constructor(port: Int) : AutoCloseable {

    class User(val id: Int, var firstName: String, var lastName: String, var email: String, var phone: String,
               var institutionId: Int) {
        var securePin: String? = null
        var userPhoto: String? = null
        var token: String? = null
        var deviceId: String? = null
        var pushToken: String? = null
        val contacts = mutableListOf<JsonObject>()
        val listIds = mutableListOf<Int>()
    }

    class IssuedCode(val type: String, val address: String, val code: String)

    class Attachment(val id: Int, val fileName: String, val contentType: String?, val attachmentType: String?,
                     val userId: Int?, val bytes: ByteArray)

    /** A chat session, made by SubmitTip (tip) or by a first chat; its chats are Chat JSON objects. */
    class ChatSession(val id: String, val userId: Int?, val type: String, val tip: JsonObject?) {
        val chats = mutableListOf<JsonObject>()
    }

    /** One cookie's session: the registration or sign-in under way and what it has verified. */
    private class Session(val id: String) {
        var details: JsonObject? = null
        var existing: User? = null
        var verifyEmail = false
        var signingIn: User? = null
        val codes = mutableMapOf<String, String>()
        val verified = mutableSetOf<String>()
        var deviceId: String? = null
        var pushToken: String? = null
        var user: User? = null
    }

    private class State(data: JsonObject) {
        val institutions = data.getAsJsonArray("institutions").map { it.asJsonObject }
        val users = data.getAsJsonArray("users").map { u ->
            val o = u.asJsonObject
            User(o.int("id")!!, o.str("firstName")!!, o.str("lastName")!!, o.str("email")!!, o.str("phone")!!,
                o.int("institutionId")!!).apply {
                securePin = o.str("securePin")
                userPhoto = o.str("userPhoto")
                o.getAsJsonArray("contacts")?.forEach { contacts.add(it.asJsonObject) }
                o.getAsJsonArray("listIds")?.forEach { listIds.add(it.asInt) }
            }
        }.toMutableList()
        val sessions = mutableMapOf<String, Session>()
        val codes = mutableListOf<IssuedCode>()
        val attachments = mutableListOf<Attachment>()
        val files = mutableMapOf<String, ByteArray>()
        val tips = mutableListOf<JsonObject>()
        val chatSessions = mutableMapOf<String, ChatSession>()
        val timers = mutableListOf<JsonObject>()
        val trackers = mutableListOf<JsonObject>()
        val panics = mutableListOf<JsonObject>()
        var nextId = 100
    }

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val gson = Gson()
    private var state = State(loadData())
    internal val hub = Hub(this)

    val url: String
    val hubUrl: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}/"
        hubUrl = "${url}mass"
        println("[backend] stand-in listening on $url (hub $hubUrl)")
    }

    // ---- the API for tests and the start command ----

    @Synchronized fun reset() {
        state = State(loadData())
    }

    @Synchronized fun codeFor(address: String): String? = state.codes.lastOrNull { it.address == address }?.code

    val codes: List<IssuedCode> @Synchronized get() = state.codes.toList()

    /** Gives the user with this email a token, as a device that finished registration would hold. */
    @Synchronized fun login(email: String = state.users.first().email): User {
        val user = state.users.first { it.email.equals(email, ignoreCase = true) }
        issueToken(user)
        return user
    }

    @Synchronized fun user(email: String): User? = state.users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    val users: List<User> @Synchronized get() = state.users.toList()
    val tips: List<JsonObject> @Synchronized get() = state.tips.toList()
    val attachments: List<Attachment> @Synchronized get() = state.attachments.toList()
    val chatSessions: List<ChatSession> @Synchronized get() = state.chatSessions.values.toList()
    val timers: List<JsonObject> @Synchronized get() = state.timers.toList()
    val trackers: List<JsonObject> @Synchronized get() = state.trackers.toList()
    val panics: List<JsonObject> @Synchronized get() = state.panics.toList()

    /** A stored upload by name, e.g. file(user.userPhoto!!) for the profile picture's bytes. */
    @Synchronized fun file(name: String): ByteArray? = state.files[name]

    @Synchronized fun chats(sessionId: String): List<JsonObject> = state.chatSessions[sessionId]?.chats?.toList() ?: listOf()

    /** An operator's reply: stored in the chat session and sent to the app as "chatToMobile". */
    fun replyToChat(sessionId: String, sender: String, message: String, userType: String = "operator") {
        synchronized(this) {
            val session = state.chatSessions.getOrPut(sessionId) { ChatSession(sessionId, null, "nonEmergency", null) }
            session.chats.add(chat(message, userType, 0, sessionId, session.type))
        }
        hub.broadcast("chatToMobile", sender, message, userType, sessionId)
    }

    override fun close() {
        hub.close()
        server.shutdown()
    }

    // ---- HTTP ----

    @Synchronized private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url.encodedPath()
        if (path.startsWith("/mass")) {
            return if (path == "/mass/negotiate") hub.negotiate() else hub.upgrade()
        }
        val cookie = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("session=") }?.substringAfter("=")
        val session = state.sessions[cookie] ?: Session(newToken()).also { state.sessions[it.id] = it }
        val auth = request.getHeader("Authorization")?.removePrefix("911Auth ")
        val user = state.users.firstOrNull { it.token != null && it.token == auth } ?: session.user
        val response = try {
            route(path.removePrefix("/Mobile/"), request, session, user)
        } catch (e: RuntimeException) {
            println("[backend] $path failed: $e")
            fail(400)
        }
        println("[backend] ${request.method} $path -> ${response.status.substringAfter(' ')}")
        if (cookie != session.id) response.addHeader("Set-Cookie", "session=${session.id}; Path=/")
        return response
    }

    private fun route(name: String, request: RecordedRequest, session: Session, user: User?): MockResponse {
        val url = request.requestUrl
        val body: JsonObject by lazy { gson.fromJson(request.body.readUtf8(), JsonObject::class.java) }
        // endpoints that answer without a user
        when (name) {
            "CheckRegistrationDetails" -> return checkRegistration(session, body)
            "SignInRequest" -> {
                val phone = digits(form(request)["phone"])
                session.signingIn = state.users.firstOrNull { digits(it.phone) == phone }
                session.details = null
                session.verified.clear()
                return basic(session.signingIn != null)
            }
            "RequestVerification" -> return requestVerification(session, body.str("type") ?: "")
            "Verify" -> return verify(session, body)
            "GetInstitutions" -> {
                val ids = (url.queryParameter("institutionIds") ?: "").split(",").mapNotNull { it.trim().toIntOrNull() }
                val listed = state.institutions.filter { id(it) in ids }
                // of the listed ones, those the registering email matches; all of them if it matches none
                val email = session.details?.str("email") ?: (session.signingIn ?: user)?.email
                val matching = listed.filter { email != null && matches(it, email) }
                return ok(JsonArray().apply { (matching.ifEmpty { listed }).forEach { add(settings(it)) } })
            }
            "GetInstitutionSettings" -> {
                val institution = institution(url.queryParameter("institutionId")?.toIntOrNull()) ?: return fail(404)
                return ok(settings(institution))
            }
            "RequestAppSettings" -> {
                val institution = institution(body.int("institutionId") ?: user?.institutionId) ?: return fail(404)
                return ok(institution.getAsJsonArray("features"))
            }
            "GetNotificationLists" -> {
                val institution = institution(url.queryParameter("institutionId")?.toIntOrNull()) ?: return fail(404)
                return ok(institution.getAsJsonArray("notificationLists"))
            }
            "CheckForGeofence" -> {
                val institution = institution(body.int("institutionId"))
                return ok(obj("success" to (institution != null &&
                        inside(institution, body.get("latitude").asDouble, body.get("longitude").asDouble))))
            }
            "Tracker" -> {
                state.trackers.add(body.deepCopy().apply { addProperty("userId", user?.id) })
                return basic(true)
            }
            "ConfirmRegistration" -> return confirmRegistration(session, body)
            "GetUserBySession" -> {
                val found = user ?: session.signingIn?.takeIf { "phone" in session.verified } ?: return fail(401)
                issueToken(found)
                session.user = found
                return ok(userJson(found))
            }
        }
        if (user == null) return fail(401)
        val institution = institution(user.institutionId)
        return when (name) {
            "UpdateDeviceUser" -> {
                user.deviceId = session.deviceId ?: user.deviceId
                user.pushToken = session.pushToken ?: user.pushToken
                body.int("InstitutionId")?.let { id -> if (institution(id) != null) user.institutionId = id }
                basic(true)
            }
            "SetSecurePin" -> {
                val pin = form(request)["pin"]
                if (!pin.isNullOrBlank()) user.securePin = pin
                basic(!pin.isNullOrBlank())
            }
            "GetContactList" -> ok(JsonArray().apply { user.contacts.forEach { add(it) } })
            "AddEmergencyContact" -> {
                val contact = body.deepCopy().apply { addProperty("id", (state.nextId++).toString()) }
                user.contacts.add(contact)
                ok(contact)
            }
            "RemoveEmergencyContact" -> {
                val id = body.str("contactId")
                basic(user.contacts.removeIf { it.str("id") == id })
            }
            "GetUserListIds" -> {
                val listUser = state.users.firstOrNull { it.email.equals(body.str("email"), true) } ?: user
                ok(obj("listIds" to listUser.listIds))
            }
            "SetUserLists" -> {
                val listUser = state.users.firstOrNull { it.email.equals(body.str("email"), true) } ?: user
                listUser.listIds.clear()
                body.getAsJsonArray("listIds")?.forEach { listUser.listIds.add(it.asInt) }
                basic(true)
            }
            "GetResources" -> ok(institution?.getAsJsonArray("resources") ?: JsonArray())
            "GetTipCategories" -> ok(institution?.getAsJsonArray("tipCategories") ?: JsonArray())
            "GetSafetyMapPins" -> ok(institution?.getAsJsonArray("safetyMapPins") ?: JsonArray())
            "UploadFiles" -> {
                val parts = multipart(request)
                val type = parts.firstOrNull { it.name == "attachmentType" }?.let { String(it.bytes) }
                val ids = parts.filter { it.fileName != null }.map { part ->
                    Attachment(state.nextId++, part.fileName!!, part.contentType, type, user.id, part.bytes)
                        .also { state.attachments.add(it) }.id
                }
                if (ids.isEmpty()) fail(400) else ok(obj("attachmentIds" to ids.joinToString(",")))
            }
            "UploadProfilePic" -> {
                val part = multipart(request).firstOrNull { it.name == "profilePic" && it.fileName != null }
                    ?: return fail(400)
                val fileName = "${user.id}-${state.nextId++}-${part.fileName}"
                state.files[fileName] = part.bytes
                user.userPhoto = fileName
                ok(obj("profilePath" to fileName))
            }
            "SubmitTip" -> {
                val sessionId = newSessionId()
                val tip = body.deepCopy().apply {
                    addProperty("sessionId", sessionId)
                    addProperty("userId", user.id)
                }
                state.tips.add(tip)
                state.chatSessions[sessionId] = ChatSession(sessionId, user.id, "nonEmergency", tip)
                println("[backend] tip in session $sessionId: ${body.str("message")}")
                ok(obj("sessionId" to sessionId))
            }
            "GetChatRoom" -> ok(JsonArray().apply { chats(body.str("sessionId") ?: "").forEach { add(it) } })
            "GetUniqueChats" -> ok(JsonArray().apply {
                state.chatSessions.values.filter { it.userId == user.id }.forEach { s ->
                    add(s.chats.lastOrNull() ?: chat(s.tip?.str("message") ?: "", "appuser", user.id, s.id, s.type))
                }
            })
            "StartSafetyTimer" -> {
                val timer = body.deepCopy().apply {
                    addProperty("id", state.nextId++)
                    addProperty("sessionId", newSessionId())
                    addProperty("userId", user.id)
                    addProperty("status", "running")
                }
                state.timers.add(timer)
                ok(obj("sessionId" to timer.str("sessionId"), "timerId" to timer.int("id")))
            }
            "EndSafetyTimer", "ExpireSafetyTimer" -> {
                val timer = state.timers.firstOrNull { it.int("id") == body.int("id") } ?: return basic(false)
                val status = if (name == "EndSafetyTimer") "ended" else "expired"
                timer.addProperty("status", status)
                if (status == "expired") {
                    val ids = (timer.str("contactIds") ?: "").split(",")
                    val notified = user.contacts.filter { it.str("id") in ids }.map { it.str("contactPhone") }
                    println("[backend] safety timer ${timer.int("id")} expired: contacts $notified are told")
                }
                basic(true)
            }
            else -> fail(404)
        }
    }

    private fun checkRegistration(session: Session, details: JsonObject): MockResponse {
        val email = details.str("email") ?: ""
        val phone = digits(details.str("phone"))
        session.details = details
        session.signingIn = null
        session.verified.clear()
        if (email.isBlank() || phone.isBlank() || details.str("firstName").isNullOrBlank()) {
            return ok(registrationCheck(false, false, false, false, false, 0))
        }
        val byEmail = state.users.firstOrNull { it.email.equals(email, ignoreCase = true) }
        val byPhone = state.users.firstOrNull { digits(it.phone) == phone }
        val matching = state.institutions.count { matches(it, email) }
        // the same account by email and phone: sign in instead
        if (byEmail != null && byEmail == byPhone) return ok(registrationCheck(true, true, false, false, false, matching))
        // an account with this phone and another email has its email changed; one with this email
        // and another phone has its phone changed (its email is already verified)
        session.existing = byPhone ?: byEmail
        val updateEmail = byPhone != null
        session.verifyEmail = byEmail == null
        return ok(registrationCheck(true, false, session.verifyEmail, session.existing == null, updateEmail, matching))
    }

    private fun requestVerification(session: Session, type: String): MockResponse {
        val address = when (type) {
            "email" -> session.details?.str("email")
            "phone" -> session.details?.str("phone")?.let { digits(it) } ?: session.signingIn?.phone
            else -> null
        } ?: return basic(false)
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        session.codes[type] = code
        state.codes.add(IssuedCode(type, address, code))
        println("[backend] verification code for $type $address: $code")
        return basic(true)
    }

    private fun verify(session: Session, params: JsonObject): MockResponse {
        val type = params.str("type") ?: ""
        val success = session.codes[type] != null && session.codes[type] == params.str("token")
        if (success) {
            session.codes.remove(type)
            session.verified.add(type)
            session.deviceId = params.str("deviceId")
            session.pushToken = params.str("pushToken")
        }
        return ok(obj("success" to success, "guid" to if (success) session.id else null))
    }

    private fun confirmRegistration(session: Session, params: JsonObject): MockResponse {
        val details = session.details ?: return fail(401)
        if ("phone" !in session.verified || (session.verifyEmail && "email" !in session.verified)) return fail(401)
        val institutionId = params.int("institutionId")
        if (institution(institutionId) == null) return fail(400)
        val user = session.existing ?: User(state.nextId++, "", "", "", "", 0).also { state.users.add(it) }
        user.firstName = details.str("firstName") ?: user.firstName
        user.lastName = details.str("lastName") ?: user.lastName
        user.email = details.str("email")!!
        user.phone = digits(details.str("phone"))
        user.institutionId = institutionId!!
        user.deviceId = session.deviceId
        user.pushToken = session.pushToken
        issueToken(user)
        session.user = user
        session.details = null
        println("[backend] registered ${user.email} (user ${user.id}) at institution $institutionId")
        return ok(userJson(user))
    }

    // ---- the hub's calls (Hub.kt hands over the invocations) ----

    /** "MobilePanic": the argument is the app's Panic as JSON; answers PanicResult's three strings. */
    @Synchronized internal fun panic(panicJson: String): List<String> {
        val panic = gson.fromJson(panicJson, JsonObject::class.java)
        val institution = institution(panic.int("institutionId"))
        val inside = institution != null &&
                inside(institution, panic.get("latitude").asDouble, panic.get("longitude").asDouble)
        val sessionId = newSessionId()
        val dispatch = if (inside) institution!!.str("dispatchNumber")!! else "911"
        val user = state.users.firstOrNull { it.token != null && it.token == panic.str("token") }
        state.panics.add(panic.deepCopy().apply {
            addProperty("sessionId", sessionId)
            addProperty("userId", user?.id)
            addProperty("shouldStartTracker", inside)
            addProperty("dispatchNumber", dispatch)
        })
        println("[backend] panic from ${panic.str("email")} in session $sessionId: inside geofence $inside, dispatch $dispatch")
        return listOf(inside.toString(), dispatch, sessionId)
    }

    /** "MobileChat": the argument is the app's Chat as JSON; stored in its session. */
    @Synchronized internal fun chatFromApp(chatJson: String) {
        val chat = gson.fromJson(chatJson, JsonObject::class.java)
        val sessionId = chat.str("sessionId") ?: ""
        val session = state.chatSessions.getOrPut(sessionId) {
            ChatSession(sessionId, chat.int("mobileUserId"), chat.str("type") ?: "nonEmergency", null)
        }
        chat.addProperty("created", LocalDateTime.now().withNano(0).toString())
        session.chats.add(chat)
        println("[backend] chat in session $sessionId: ${chat.str("message")}")
        val sender = state.users.firstOrNull { it.id == chat.int("mobileUserId") }?.let { "${it.firstName} ${it.lastName}" }
        hub.broadcast("chatToMobile", sender ?: "User", chat.str("message"), chat.str("user_type"), sessionId)
    }

    // ---- helpers ----

    private fun loadData(): JsonObject {
        val stream = Backend::class.java.getResourceAsStream("/backend-data.json")
            ?: error("backend-data.json (stubs/data) is not on the classpath")
        return stream.reader().use { gson.fromJson(it, JsonObject::class.java) }
    }

    private fun issueToken(user: User) {
        if (user.token == null) user.token = newToken()
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun newSessionId() = "S${state.nextId++}"

    private fun id(institution: JsonObject) = institution.getAsJsonObject("settings").int("institutionId")

    private fun institution(id: Int?) = state.institutions.firstOrNull { id != null && id(it) == id }

    private fun settings(institution: JsonObject) = institution.getAsJsonObject("settings")

    private fun matches(institution: JsonObject, email: String) =
        institution.getAsJsonArray("domains").any { email.lowercase().endsWith("@" + it.asString) }

    /** Ray casting over each of the institution's polygons, whose points are [latitude, longitude]. */
    private fun inside(institution: JsonObject, lat: Double, lng: Double): Boolean =
        institution.getAsJsonArray("polygons").any { polygon ->
            val points = polygon.asJsonArray.map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble }
            var inside = false
            var j = points.size - 1
            for (i in points.indices) {
                val (yi, xi) = points[i]
                val (yj, xj) = points[j]
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            inside
        }

    private fun userJson(user: User) = obj(
        "id" to user.id, "firstName" to user.firstName, "lastName" to user.lastName, "email" to user.email,
        "phone" to user.phone, "mobileAuthToken" to user.token, "securePin" to user.securePin,
        "userPhoto" to user.userPhoto, "institutionId" to user.institutionId)

    private fun registrationCheck(success: Boolean, shouldSignIn: Boolean, verifyEmail: Boolean, newAccount: Boolean,
                                  updateEmail: Boolean, matchingInstitutions: Int) = obj(
        "success" to success, "shouldSignIn" to shouldSignIn, "verifyEmail" to verifyEmail,
        "newAccount" to newAccount, "updateEmail" to updateEmail, "matchingInstitutions" to matchingInstitutions)

    private fun chat(message: String, userType: String, userId: Int?, sessionId: String, type: String) = obj(
        "message" to message, "user_type" to userType, "mobileUserId" to (userId ?: 0),
        "created" to LocalDateTime.now().withNano(0).toString(), "sessionId" to sessionId, "type" to type)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, if (v == null) JsonNull.INSTANCE else gson.toJsonTree(v)) }
    }

    private fun ok(body: JsonElement) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun basic(success: Boolean) = ok(obj("success" to success))

    private fun fail(code: Int) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody("""{"success":false}""")

    private fun digits(s: String?) = (s ?: "").filter { it.isDigit() }

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private class Part(val name: String?, val fileName: String?, val contentType: String?, val bytes: ByteArray)

    /** multipart/form-data, read byte for byte through ISO-8859-1. */
    private fun multipart(request: RecordedRequest): List<Part> {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: return listOf()
        val text = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { raw ->
            val head = raw.substringBefore("\r\n\r\n")
            val data = raw.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            Part(Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim(),
                data.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        private const val RUNNING = "campusshield.backend.running"
        // MockWebServer logs every request; the stand-in prints its own line instead
        private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
        private var instance: Backend? = null

        private var stopper: AutoCloseable? = null

        /**
         * Starts the stand-in once; later calls return it. Robolectric may load this class again
         * in its own class loader: the first shared() there stops the copy that holds the port and
         * takes over, and a later shared() in the first loader takes it back.
         */
        @JvmStatic @Synchronized fun shared(): Backend {
            instance?.let { if (System.getProperties()[RUNNING] === stopper) return it }
            val port = HttpUrl.get(System.getProperty("campusshield.api.url", "http://127.0.0.1:47911/")).port()
            (System.getProperties()[RUNNING] as? AutoCloseable)?.close()
            val backend = Backend(port)
            stopper = AutoCloseable { backend.close() }
            System.getProperties()[RUNNING] = stopper
            instance = backend
            return backend
        }

        @JvmStatic fun main(args: Array<String>) {
            val backend = shared()
            println("[backend] type \"SESSIONID message\" to reply to a chat as the operator")
            generateSequence(::readLine).forEach { line ->
                val parts = line.trim().split(" ", limit = 2)
                if (parts.size == 2) backend.replyToChat(parts[0], "Operator", parts[1])
            }
        }

        private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
        private fun JsonObject.int(name: String): Int? = get(name)?.takeUnless { it.isJsonNull }?.asInt
    }
}
