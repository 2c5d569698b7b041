// Stand-in for the relay server (a server that commands other machines): in memory, loopback only.
package app.torbeto.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Torbeto relay server: the cloud service that holds accounts, homes, members
 * and devices and commands other machines (phones running as Wemo relays). A plain stand-in: in
 * memory, on loopback only (127.0.0.1, a free port), started by tests and runs; every answer is
 * computed from what it holds and what it is sent. Point the app at it with
 * `RelayConfig.serverHost = server.host`.
 *
 * HTTP, JSON bodies, errors as {"error": "..."}; `Authorization: Bearer <token>` except where
 * marked (public); 401 without a known token, 403 when the caller's role does not allow it:
 *   POST   /api/app/sign_in/code           {email}  (public) issues a code ("mailed"; see [lastCode])
 *   POST   /api/app/sign_in/verify         {email, code, device_id, phone_name}  (public)
 *                                          -> {token, email, home_id, relay_id, role}
 *   GET    /api/app/whoami?device_id=      -> {relay_id, home_id, email, phone_name}
 *   PATCH  /api/app/phone                  {relay_id, name} -> {relay_id, name}
 *   GET    /api/app/home[?home_id=]        the home as SyncClient applies it (you, home, rooms,
 *                                          devices, online_phones, scenes, deleted_scenes, schedules)
 *   POST   /api/app/sync                   {home_id, devices, scenes, deleted_scenes, schedules} -> the home
 *   GET    /api/app/homes                  -> {homes: [{id, name, role}]}
 *   POST   /api/app/homes                  {name, device_id} -> {home_id, relay_id, home}
 *   PATCH  /api/app/homes/{id}             {name} (admin) -> {home: {id, name}}
 *   DELETE /api/app/homes/{id}?confirm=    (admin) -> {members, scenes, schedules, plugs, deleted}
 *   POST   /api/app/homes/{id}/bind        {device_id} -> {home_id, relay_id}
 *   GET    /api/app/homes/{id}/members     -> {you_role, members: [{id, email, role, active,
 *                                          expired, expires_at, device_udns}]}
 *   POST   /api/app/homes/{id}/members     {email, role, device_udns, expires_at} (admin) -> roster
 *   PATCH  /api/app/homes/{id}/members/{m} {role, device_udns, expires_at} (admin) -> roster
 *   DELETE /api/app/homes/{id}/members/{m} (admin) -> roster
 *   GET    /api/app/homes/{id}/sequences   -> {sequences: [{id, name, loop, running, steps: [{id,
 *                                          udn, device_name, action, delay_ms}]}]}
 *   POST   /api/app/homes/{id}/sequences   {name} -> sequences
 *   PATCH  /api/app/homes/{id}/sequences/{s}        {loop} -> sequences
 *   DELETE /api/app/homes/{id}/sequences/{s}        -> sequences
 *   POST   /api/app/homes/{id}/sequences/{s}/steps  {udn, device_name, action, delay_ms} -> sequences
 *   POST   /api/app/homes/{id}/sequences/{s}/play | /stop -> sequences
 *   POST   /api/app/devices/claimed        {udns} (public) -> {claimed: [udn]}
 *   POST   /api/app/devices/status         {udns} -> {devices: [{udn, home_id, mine}]}
 *   POST   /api/app/devices/command        {udn, on} -> {delivered}  (SetBinaryState to its relay)
 *   POST   /api/app/devices/rename         {udn, name} -> {ok}  (and ChangeFriendlyName to its relay)
 *   POST   /api/app/devices/assign         {udn, home_id, name, device_type, ip, port, known_udns} -> {ok}
 *   GET    /api/app/account/deletion?device_id=  -> {homes_deleted, homes_left, devices_deleted}
 *   DELETE /api/app/account?device_id=     -> {deleted}
 *   GET    /api/app/release                (public) -> {version_name, version_code, url}
 *   GET    /api/app/release/apk            (public) the APK bytes
 * Phoenix sockets (JSON-array frames of vsn 2.0.0), see RelayServerSockets.kt:
 *   /relay/websocket?relay_id=&token=      topic relay:<relay_id>: in inventory, state_report, ping;
 *                                          out command {udn, action, value}, config_changed
 *   /appsocket/websocket?token=            topic homesync:<home_id>: out config_changed
 */
class RelayServer {

    data class Account(val email: String, val token: String)
    /** A phone; it is also a relay with [relayId]. [online] is a seeded presence besides a joined socket. */
    data class Phone(val relayId: String, var deviceId: String, var email: String?, var name: String, var homeId: String?, var online: Boolean = false)
    data class Member(val id: String, val email: String, var role: String, var deviceUdns: List<String>, var expiresAt: String?, var active: Boolean) {
        val expired get() = expiresAt?.let { parseIso(it) }?.let { it < System.currentTimeMillis() } ?: false
    }
    data class Device(
        val udn: String, var name: String, var homeId: String?, var room: String? = null, var type: String = "switch",
        var ip: String? = null, var port: Int? = null, var on: Boolean = false, var online: Boolean = true,
        var brightness: Int? = null, var relayId: String? = null, var desiredOn: Boolean? = null,
    )
    data class Action(val udn: String, val on: Boolean, val brightness: Int? = null)
    data class Scene(val name: String, val updatedAt: String, val actions: List<Action>)
    data class Schedule(val udn: String, val name: String, val action: String, val minutesAfterMidnight: Int, val days: List<Int>, val timezone: String, val enabled: Boolean)
    data class Step(val id: String, val udn: String?, val deviceName: String?, val action: String, val delayMs: Int)
    data class Sequence(val id: String, val name: String, var loop: Boolean, var running: Boolean, val steps: MutableList<Step>)
    data class Command(val relayId: String?, val udn: String, val action: String, val value: Any, var delivered: Boolean)
    class Release(val versionName: String, val versionCode: Long, val apk: ByteArray)

    internal class Home(val id: String, var name: String) {
        val members = mutableListOf<Member>()
        val rooms = linkedSetOf<String>()
        val scenes = linkedMapOf<String, Scene>()
        val deletedScenes = linkedMapOf<String, String>()
        val schedules = mutableListOf<Schedule>()
        val sequences = mutableListOf<Sequence>()
    }

    internal val lock = Any()
    private val accounts = linkedMapOf<String, Account>()
    private val codes = mutableMapOf<String, String>()
    internal val phones = linkedMapOf<String, Phone>()
    private val homes = linkedMapOf<String, Home>()
    internal val devices = linkedMapOf<String, Device>()
    private val commands = mutableListOf<Command>()
    private var release: Release? = null
    private var nextId = 1
    private val random = SecureRandom()

    private val web = MockWebServer()
    internal val sockets = RelayServerSockets(this)

    /** "127.0.0.1:PORT", for `RelayConfig.serverHost`; valid after [start]. */
    val host: String get() = "127.0.0.1:${web.port}"

    fun start(): RelayServer = apply {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        sockets.closeAll()
        web.shutdown()
    }

    // ---- Seeding (tests and runs) ----

    /** An account for [email]; its Bearer token. */
    fun addAccount(email: String): String = synchronized(lock) { accountFor(email).token }

    /** A home; with [adminEmail] that account (created if new) is its active admin. Its id. */
    fun addHome(name: String, adminEmail: String? = null): String = synchronized(lock) {
        val h = Home(newId("home"), name)
        homes[h.id] = h
        adminEmail?.let { h.members += Member(newId("m"), accountFor(it).email, "admin", emptyList(), null, true) }
        h.id
    }

    /** A member of a home (role admin, user or restricted); its member id. */
    fun addMember(homeId: String, email: String, role: String, deviceUdns: List<String> = emptyList(), expiresAt: String? = null, active: Boolean = true): String =
        synchronized(lock) {
            if (active) accountFor(email)
            val m = Member(newId("m"), email.lowercase(), role, deviceUdns, expiresAt, active)
            home(homeId).members += m
            changed(homeId)
            m.id
        }

    /** A phone (a relay the server knows); its relay id. */
    fun addPhone(email: String?, name: String, homeId: String? = null, online: Boolean = false, deviceId: String = UUID.randomUUID().toString()): String =
        synchronized(lock) {
            val p = Phone(newId("relay"), deviceId, email?.lowercase(), name, homeId, online)
            phones[p.relayId] = p
            homeId?.let { changed(it) }
            p.relayId
        }

    fun addDevice(
        udn: String, name: String, homeId: String?, room: String? = null, type: String = "switch",
        ip: String? = null, port: Int? = null, on: Boolean = false, online: Boolean = true,
        brightness: Int? = null, relayId: String? = null,
    ) = synchronized(lock) {
        devices[udn] = Device(udn, name, homeId, room, type, ip, port, on, online, brightness, relayId)
        if (homeId != null) { room?.let { home(homeId).rooms += it }; changed(homeId) }
    }

    fun addRoom(homeId: String, name: String) = synchronized(lock) { home(homeId).rooms += name; changed(homeId) }

    fun addScene(homeId: String, name: String, actions: List<Action>, updatedAt: String = nowIso()) = synchronized(lock) {
        home(homeId).scenes[name] = Scene(name, updatedAt, actions)
        home(homeId).deletedScenes.remove(name)
        changed(homeId)
    }

    /** Delete a scene on the server side, leaving its tombstone. */
    fun deleteScene(homeId: String, name: String, deletedAt: String = nowIso()) = synchronized(lock) {
        home(homeId).scenes.remove(name)
        home(homeId).deletedScenes[name] = deletedAt
        changed(homeId)
    }

    fun addSchedule(homeId: String, schedule: Schedule) = synchronized(lock) { home(homeId).schedules += schedule; changed(homeId) }

    /** A sequence of a home; its id. */
    fun addSequence(homeId: String, name: String, loop: Boolean = false): String = synchronized(lock) {
        val s = Sequence(newId("seq"), name, loop, false, mutableListOf())
        home(homeId).sequences += s
        changed(homeId)
        s.id
    }

    /** A device step appended to a sequence; its id. */
    fun addStep(homeId: String, sequenceId: String, udn: String, action: String, delayMs: Int, deviceName: String? = null): String =
        synchronized(lock) {
            val step = Step(newId("step"), udn, deviceName ?: devices[udn]?.name, action, delayMs)
            sequence(home(homeId), sequenceId).steps += step
            changed(homeId)
            step.id
        }

    /** The release the server offers for self-update. */
    fun setRelease(versionName: String, versionCode: Long, apk: ByteArray) = synchronized(lock) { release = Release(versionName, versionCode, apk) }

    /** Send a command to the relay that reported [udn] (recorded either way); true when it was pushed. */
    fun sendCommand(udn: String, action: String, value: Any): Boolean = synchronized(lock) {
        val relayId = devices[udn]?.relayId
        val delivered = relayId != null && sockets.pushToRelay(relayId, "command", JSONObject().put("udn", udn).put("action", action).put("value", value))
        commands += Command(relayId, udn, action, value, delivered)
        delivered
    }

    /** Push the commands recorded for [relayId]'s devices while it was away (it just joined). */
    internal fun deliverQueued(relayId: String) = synchronized(lock) {
        for (c in commands.filter { !it.delivered && devices[it.udn]?.relayId == relayId }) {
            c.delivered = sockets.pushToRelay(relayId, "command", JSONObject().put("udn", c.udn).put("action", c.action).put("value", c.value))
        }
    }

    /** Rename a plug through its relay (`ChangeFriendlyName`). */
    fun sendRename(udn: String, name: String): Boolean = sendCommand(udn, "ChangeFriendlyName", name)

    // ---- Read-back (copies) ----

    /** The last sign-in code issued for [email] (what the mail would carry), or null. */
    fun lastCode(email: String): String? = synchronized(lock) { codes[email.lowercase()] }
    fun token(email: String): String? = synchronized(lock) { accounts[email.lowercase()]?.token }
    fun accounts(): List<String> = synchronized(lock) { accounts.keys.toList() }
    fun homeIds(): List<String> = synchronized(lock) { homes.keys.toList() }
    fun homeName(homeId: String): String? = synchronized(lock) { homes[homeId]?.name }
    fun rooms(homeId: String): List<String> = synchronized(lock) { homes[homeId]?.rooms?.toList() ?: emptyList() }
    fun members(homeId: String): List<Member> = synchronized(lock) { homes[homeId]?.members?.map { it.copy() } ?: emptyList() }
    fun scenes(homeId: String): List<Scene> = synchronized(lock) { homes[homeId]?.scenes?.values?.toList() ?: emptyList() }
    fun deletedScenes(homeId: String): Map<String, String> = synchronized(lock) { homes[homeId]?.deletedScenes?.toMap() ?: emptyMap() }
    fun schedules(homeId: String): List<Schedule> = synchronized(lock) { homes[homeId]?.schedules?.toList() ?: emptyList() }
    fun sequences(homeId: String): List<Sequence> =
        synchronized(lock) { homes[homeId]?.sequences?.map { it.copy(steps = it.steps.toMutableList()) } ?: emptyList() }
    fun device(udn: String): Device? = synchronized(lock) { devices[udn]?.copy() }
    fun devices(): List<Device> = synchronized(lock) { devices.values.map { it.copy() } }
    fun phone(relayId: String): Phone? = synchronized(lock) { phones[relayId]?.copy() }
    fun phones(): List<Phone> = synchronized(lock) { phones.values.map { it.copy() } }
    fun commands(): List<Command> = synchronized(lock) { commands.map { it.copy() } }
    fun relayConnected(relayId: String): Boolean = synchronized(lock) { sockets.relayJoined(relayId) }

    // ---- HTTP ----

    private class Fail(val code: Int, message: String) : Exception(message)
    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, err("bad request"))
        when (url.encodedPath) {
            "/relay/websocket" -> return sockets.upgrade(RelayServerSockets.Kind.RELAY, url)
            "/appsocket/websocket" -> return sockets.upgrade(RelayServerSockets.Kind.APP, url)
        }
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            ?: return reply(400, err("body is not JSON"))
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        return try {
            synchronized(lock) { route(request.method ?: "GET", url, body, bearer) }
        } catch (f: Fail) {
            reply(f.code, err(f.message ?: "error"))
        } catch (e: Exception) {
            reply(400, err("bad request: ${e.message}"))
        }
    }

    private fun route(m: String, url: HttpUrl, body: JSONObject, bearer: String): MockResponse {
        val seg = url.pathSegments
        if (seg.size < 2 || seg[0] != "api" || seg[1] != "app") fail(404, "not found")
        val p = seg.drop(2)
        fun on(method: String, vararg pat: String) =
            m == method && pat.size == p.size && pat.indices.all { pat[it] == "*" || pat[it] == p[it] }
        // Public endpoints.
        when {
            on("POST", "sign_in", "code") -> return ok(requestCode(body))
            on("POST", "sign_in", "verify") -> return ok(verify(body))
            on("POST", "devices", "claimed") -> return ok(JSONObject().put("claimed",
                JSONArray(strings(body.optJSONArray("udns")).filter { devices[it]?.homeId != null })))
            on("GET", "release") -> return ok(releaseJson())
            on("GET", "release", "apk") -> return release?.let {
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.apk))
            } ?: reply(404, err("no release"))
        }
        val acct = accounts.values.firstOrNull { bearer.isNotBlank() && it.token == bearer } ?: fail(401, "sign in required")
        val json: JSONObject = when {
            on("GET", "whoami") -> whoami(acct, url.queryParameter("device_id").orEmpty())
            on("PATCH", "phone") -> renamePhone(acct, body)
            on("GET", "home") -> homeFor(acct, url.queryParameter("home_id"))?.let { homeJson(acct, it) } ?: homeless(acct)
            on("POST", "sync") -> sync(acct, body)
            on("GET", "homes") -> JSONObject().put("homes", JSONArray(homes.values.mapNotNull { h ->
                memberOf(acct, h)?.let { JSONObject().put("id", h.id).put("name", h.name).put("role", it.role) }
            }))
            on("POST", "homes") -> createHome(acct, body)
            on("PATCH", "homes", "*") -> renameHome(acct, home(p[1]), body)
            on("DELETE", "homes", "*") -> deleteHome(acct, home(p[1]), url.queryParameter("confirm") == "true")
            on("POST", "homes", "*", "bind") -> bind(acct, home(p[1]), body)
            on("GET", "homes", "*", "members") -> roster(acct, home(p[1]))
            on("POST", "homes", "*", "members") -> invite(acct, home(p[1]), body)
            on("PATCH", "homes", "*", "members", "*") -> updateMember(acct, home(p[1]), p[3], body)
            on("DELETE", "homes", "*", "members", "*") -> removeMember(acct, home(p[1]), p[3])
            p.size >= 3 && p[0] == "homes" && p[2] == "sequences" -> sequences(acct, m, home(p[1]), p.drop(3), body)
            on("POST", "devices", "status") -> JSONObject().put("devices", JSONArray(strings(body.optJSONArray("udns")).map { udn ->
                val hid = devices[udn]?.homeId
                JSONObject().put("udn", udn).put("home_id", hid ?: JSONObject.NULL)
                    .put("mine", hid != null && homes[hid]?.let { memberOf(acct, it) } != null)
            }))
            on("POST", "devices", "command") -> command(acct, body)
            on("POST", "devices", "rename") -> renameDevice(acct, body)
            on("POST", "devices", "assign") -> assign(acct, body)
            on("GET", "account", "deletion") -> deletion(acct).let { (gone, left) ->
                JSONObject().put("homes_deleted", JSONArray(gone.map { it.name })).put("homes_left", JSONArray(left.map { it.name }))
                    .put("devices_deleted", devices.values.count { d -> gone.any { it.id == d.homeId } })
            }
            on("DELETE", "account") -> deleteAccount(acct, url.queryParameter("device_id").orEmpty())
            else -> fail(404, "not found")
        }
        return ok(json)
    }

    // ---- Sign-in, phones ----

    private fun requestCode(body: JSONObject): JSONObject {
        val email = validEmail(body.optString("email"))
        codes[email] = (100000 + random.nextInt(900000)).toString()
        return JSONObject().put("sent", true)
    }

    private fun verify(body: JSONObject): JSONObject {
        val email = validEmail(body.optString("email"))
        val code = body.optString("code").trim()
        if (code.isEmpty() || codes[email] != code) fail(401, "wrong or expired code")
        codes.remove(email)
        val acct = accountFor(email)
        val phone = phoneFor(acct, body.optString("device_id"), body.optString("phone_name"))
        val home = currentHome(acct, phone)
        return JSONObject().put("token", acct.token).put("email", email).put("home_id", home?.id ?: "")
            .put("relay_id", phone.relayId).put("role", home?.let { memberOf(acct, it)?.role } ?: "")
    }

    private fun whoami(acct: Account, deviceId: String): JSONObject {
        val phone = phoneFor(acct, deviceId, "")
        return JSONObject().put("relay_id", phone.relayId).put("home_id", currentHome(acct, phone)?.id ?: "")
            .put("email", acct.email).put("phone_name", phone.name)
    }

    private fun renamePhone(acct: Account, body: JSONObject): JSONObject {
        val phone = phones[body.optString("relay_id")]?.takeIf { it.email == acct.email } ?: fail(404, "unknown phone")
        phone.name = body.optString("name").trim().ifEmpty { fail(400, "name required") }
        phone.homeId?.let { changed(it) }
        return JSONObject().put("relay_id", phone.relayId).put("name", phone.name)
    }

    /** The phone with [deviceId], registered to [acct] (made on first sight, named "New phone"). */
    private fun phoneFor(acct: Account, deviceId: String, name: String): Phone {
        if (deviceId.isBlank()) fail(400, "device_id required")
        val phone = phones.values.firstOrNull { it.deviceId == deviceId }
            ?: Phone(newId("relay"), deviceId, acct.email, "New phone", null).also { phones[it.relayId] = it }
        if (phone.email != acct.email) { phone.email = acct.email; phone.homeId = null }
        if (name.isNotBlank()) phone.name = name
        // Signing in or checking in turns this account's invitations into active memberships.
        homes.values.forEach { h -> h.members.filter { it.email == acct.email && !it.active }.forEach { it.active = true; changed(h.id) } }
        return phone
    }

    /** The phone's home while it is a member there, else the account's first home. */
    private fun currentHome(acct: Account, phone: Phone): Home? =
        (phone.homeId?.let { homes[it] }?.takeIf { memberOf(acct, it) != null } ?: homes.values.firstOrNull { memberOf(acct, it) != null })
            ?.also { phone.homeId = it.id }

    // ---- Homes ----

    private fun createHome(acct: Account, body: JSONObject): JSONObject {
        val name = body.optString("name").trim().ifEmpty { fail(400, "name required") }
        val h = Home(newId("home"), name)
        h.members += Member(newId("m"), acct.email, "admin", emptyList(), null, true)
        homes[h.id] = h
        val phone = phoneFor(acct, body.optString("device_id"), "").also { it.homeId = h.id }
        return JSONObject().put("home_id", h.id).put("relay_id", phone.relayId)
            .put("home", JSONObject().put("id", h.id).put("name", h.name).put("role", "admin"))
    }

    private fun bind(acct: Account, h: Home, body: JSONObject): JSONObject {
        member(acct, h)
        val phone = phoneFor(acct, body.optString("device_id"), "").also { it.homeId = h.id }
        changed(h.id)
        return JSONObject().put("home_id", h.id).put("relay_id", phone.relayId)
    }

    private fun renameHome(acct: Account, h: Home, body: JSONObject): JSONObject {
        admin(acct, h, "rename this home")
        h.name = body.optString("name").trim().ifEmpty { fail(400, "name required") }
        changed(h.id)
        return JSONObject().put("home", JSONObject().put("id", h.id).put("name", h.name))
    }

    private fun deleteHome(acct: Account, h: Home, confirm: Boolean): JSONObject {
        admin(acct, h, "delete this home")
        val out = JSONObject().put("members", h.members.size).put("scenes", h.scenes.size)
            .put("schedules", h.schedules.size).put("plugs", devices.values.count { it.homeId == h.id })
        if (confirm) removeHome(h, dropDevices = false)
        return out.put("deleted", confirm)
    }

    /** Remove a home: its plugs become unclaimed (or their records go), phones leave it. */
    private fun removeHome(h: Home, dropDevices: Boolean) {
        changed(h.id)
        homes.remove(h.id)
        devices.values.filter { it.homeId == h.id }.forEach { if (dropDevices) devices.remove(it.udn) else it.homeId = null }
        phones.values.filter { it.homeId == h.id }.forEach { it.homeId = null }
    }

    // ---- Family ----

    private fun roster(acct: Account, h: Home): JSONObject {
        val me = member(acct, h)
        return JSONObject().put("you_role", me.role).put("members", JSONArray(h.members.map { m ->
            JSONObject().put("id", m.id).put("email", m.email).put("role", m.role).put("active", m.active)
                .put("expired", m.expired).put("expires_at", m.expiresAt ?: JSONObject.NULL).put("device_udns", JSONArray(m.deviceUdns))
        }))
    }

    private fun invite(acct: Account, h: Home, body: JSONObject): JSONObject {
        admin(acct, h, "invite people")
        val email = validEmail(body.optString("email"))
        if (h.members.any { it.email == email }) fail(409, "$email is already in this home")
        val role = validRole(body.optString("role"))
        h.members += Member(newId("m"), email, role, udnsFor(role, body), expiry(body), false)
        changed(h.id)
        return roster(acct, h)
    }

    private fun updateMember(acct: Account, h: Home, memberId: String, body: JSONObject): JSONObject {
        admin(acct, h, "change members")
        val m = h.members.firstOrNull { it.id == memberId } ?: fail(404, "no such member")
        val role = validRole(body.optString("role", m.role))
        if (m.role == "admin" && role != "admin") lastAdminGuard(h, m)
        m.role = role
        m.deviceUdns = udnsFor(role, body)
        if (body.has("expires_at")) m.expiresAt = expiry(body)
        changed(h.id)
        return roster(acct, h)
    }

    private fun removeMember(acct: Account, h: Home, memberId: String): JSONObject {
        admin(acct, h, "remove members")
        val m = h.members.firstOrNull { it.id == memberId } ?: fail(404, "no such member")
        if (m.role == "admin") lastAdminGuard(h, m)
        h.members.remove(m)
        changed(h.id)
        return roster(acct, h)
    }

    private fun lastAdminGuard(h: Home, leaving: Member) {
        if (h.members.none { it !== leaving && it.role == "admin" && !it.expired }) fail(409, "a home needs at least one admin")
    }

    private fun udnsFor(role: String, body: JSONObject) = if (role == "restricted") strings(body.optJSONArray("device_udns")) else emptyList()

    private fun expiry(body: JSONObject): String? {
        if (body.isNull("expires_at")) return null
        val s = body.optString("expires_at").trim()
        if (s.isEmpty()) return null
        return s.takeIf { parseIso(it) != null } ?: fail(400, "expires_at must be yyyy-MM-ddTHH:mm:ssZ")
    }

    // ---- Sequences ----

    private fun sequences(acct: Account, m: String, h: Home, rest: List<String>, body: JSONObject): JSONObject {
        val me = member(acct, h)
        fun edit() { if (!canEdit(me)) fail(403, "your role can't change sequences") }
        when {
            m == "GET" && rest.isEmpty() -> {}
            m == "POST" && rest.isEmpty() -> {
                edit()
                h.sequences += Sequence(newId("seq"), body.optString("name").trim().ifEmpty { fail(400, "name required") }, false, false, mutableListOf())
            }
            m == "PATCH" && rest.size == 1 -> { edit(); sequence(h, rest[0]).loop = body.optBoolean("loop") }
            m == "DELETE" && rest.size == 1 -> { edit(); h.sequences.remove(sequence(h, rest[0])) }
            m == "POST" && rest.size == 2 && rest[1] == "steps" -> {
                edit()
                val s = sequence(h, rest[0])
                val udn = body.optString("udn").trim().ifEmpty { fail(400, "udn required") }
                val action = body.optString("action").takeIf { it == "on" || it == "off" } ?: fail(400, "action must be on or off")
                val delay = body.optInt("delay_ms", -1).takeIf { it >= 0 } ?: fail(400, "delay_ms must be 0 or more")
                val name = if (body.isNull("device_name")) null else body.optString("device_name").ifBlank { null }
                s.steps += Step(newId("step"), udn, name ?: devices[udn]?.name, action, delay)
            }
            m == "POST" && rest.size == 2 && rest[1] == "play" -> sequence(h, rest[0]).running = true
            m == "POST" && rest.size == 2 && rest[1] == "stop" -> sequence(h, rest[0]).running = false
            else -> fail(404, "not found")
        }
        if (m != "GET") changed(h.id)
        return JSONObject().put("sequences", JSONArray(h.sequences.map { s ->
            JSONObject().put("id", s.id).put("name", s.name).put("loop", s.loop).put("running", s.running)
                .put("steps", JSONArray(s.steps.map { st ->
                    JSONObject().put("id", st.id).put("udn", st.udn ?: JSONObject.NULL).put("device_name", st.deviceName ?: JSONObject.NULL)
                        .put("action", st.action).put("delay_ms", st.delayMs)
                }))
        }))
    }

    private fun sequence(h: Home, id: String) = h.sequences.firstOrNull { it.id == id } ?: fail(404, "no such sequence")

    // ---- Devices ----

    private fun command(acct: Account, body: JSONObject): JSONObject {
        val d = devices[body.optString("udn")] ?: fail(404, "unknown device")
        val h = d.homeId?.let { homes[it] } ?: fail(409, "this device is in no home")
        if (!canControl(member(acct, h), d.udn)) fail(403, "you may not switch this device")
        val on = body.optBoolean("on")
        d.desiredOn = on
        val delivered = sendCommand(d.udn, "SetBinaryState", if (on) 1 else 0)
        changed(h.id)
        return JSONObject().put("ok", true).put("delivered", delivered)
    }

    private fun renameDevice(acct: Account, body: JSONObject): JSONObject {
        val d = devices[body.optString("udn")] ?: fail(404, "unknown device")
        val h = d.homeId?.let { homes[it] } ?: fail(409, "this device is in no home")
        if (!canEdit(member(acct, h))) fail(403, "your role can't rename devices")
        d.name = body.optString("name").trim().ifEmpty { fail(400, "name required") }
        sendCommand(d.udn, "ChangeFriendlyName", d.name)
        changed(h.id)
        return JSONObject().put("ok", true)
    }

    private fun assign(acct: Account, body: JSONObject): JSONObject {
        val udn = body.optString("udn").trim().ifEmpty { fail(400, "udn required") }
        val target = home(body.optString("home_id"))
        if (!canEdit(member(acct, target))) fail(403, "your role can't add devices to ${target.name}")
        val d = devices[udn]
        val from = d?.homeId?.let { homes[it] }
        if (from != null && from !== target && memberOf(acct, from)?.role != "admin") fail(403, "this device belongs to another home")
        if (from == null && udn !in strings(body.optJSONArray("known_udns"))) fail(403, "this phone doesn't see that device")
        val dev = d ?: Device(udn, "Wemo", null).also { devices[udn] = it }
        dev.homeId = target.id
        body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { dev.name = it }
        body.optString("device_type").takeIf { it.isNotBlank() }?.let { dev.type = it }
        if (!body.isNull("ip")) body.optString("ip").takeIf { it.isNotBlank() }?.let { dev.ip = it }
        if (!body.isNull("port") && body.optInt("port") > 0) dev.port = body.optInt("port")
        from?.let { changed(it.id) }
        changed(target.id)
        return JSONObject().put("ok", true).put("home_id", target.id)
    }

    // ---- Account ----

    /** Homes that go with the account (it is their only admin) and homes it just leaves. */
    private fun deletion(acct: Account): Pair<List<Home>, List<Home>> {
        val mine = homes.values.filter { h -> h.members.any { it.email == acct.email } }
        val gone = mine.filter { h -> h.members.none { it.email != acct.email && it.role == "admin" && !it.expired } &&
            h.members.any { it.email == acct.email && it.role == "admin" } }
        return gone to (mine - gone.toSet())
    }

    private fun deleteAccount(acct: Account, deviceId: String): JSONObject {
        val (gone, left) = deletion(acct)
        gone.forEach { removeHome(it, dropDevices = true) }
        left.forEach { h -> h.members.removeAll { it.email == acct.email }; changed(h.id) }
        phones.values.removeAll { it.email == acct.email || (deviceId.isNotBlank() && it.deviceId == deviceId) }
        accounts.remove(acct.email)
        codes.remove(acct.email)
        return JSONObject().put("deleted", true)
    }

    // ---- Home sync ----

    /** The asked home, else the account's first; null for an account in no home yet. */
    private fun homeFor(acct: Account, homeId: String?): Home? =
        if (!homeId.isNullOrBlank()) home(homeId)
        else homes.values.firstOrNull { memberOf(acct, it) != null }

    /** What an account in no home gets: just who it is. */
    private fun homeless(acct: Account) = JSONObject().put("you", JSONObject().put("email", acct.email))

    internal fun homeJson(acct: Account, h: Home): JSONObject {
        val me = member(acct, h)
        val all = me.role != "restricted"
        val you = JSONObject().put("role", me.role).put("can_edit", canEdit(me))
            .put("controllable", if (all) "all" else JSONArray(me.deviceUdns))
            .put("expires_at", me.expiresAt ?: JSONObject.NULL).put("email", acct.email)
        val devs = devices.values.filter { it.homeId == h.id }.map { d ->
            JSONObject().put("udn", d.udn).put("name", d.name).put("room", d.room ?: "").put("on", d.on).put("online", d.online)
                .put("brightness", d.brightness ?: JSONObject.NULL).put("ip", d.ip ?: JSONObject.NULL)
                .put("port", d.port ?: JSONObject.NULL).put("device_type", d.type)
                .put("pending", d.desiredOn != null).put("desired_on", d.desiredOn ?: JSONObject.NULL)
        }
        return JSONObject()
            .put("you", you)
            .put("home", JSONObject().put("id", h.id).put("name", h.name))
            .put("rooms", JSONArray(h.rooms.map { JSONObject().put("name", it) }))
            .put("devices", JSONArray(devs))
            .put("online_phones", JSONArray(onlinePhones(h)))
            .put("scenes", JSONArray(h.scenes.values.map { s ->
                JSONObject().put("name", s.name).put("updated_at", s.updatedAt).put("actions", JSONArray(s.actions.map { a ->
                    JSONObject().put("udn", a.udn).put("on", a.on).also { o -> a.brightness?.let { o.put("brightness", it) } }
                }))
            }))
            .put("deleted_scenes", JSONArray(h.deletedScenes.map { (n, at) -> JSONObject().put("name", n).put("deleted_at", at) }))
            .put("schedules", JSONArray(h.schedules.map { s ->
                JSONObject().put("udn", s.udn).put("name", s.name).put("action", s.action)
                    .put("minutes_after_midnight", s.minutesAfterMidnight).put("days", JSONArray(s.days))
                    .put("timezone", s.timezone).put("enabled", s.enabled)
            }))
    }

    /** Names of this home's members' phones that are online (relay socket joined, or seeded so). */
    private fun onlinePhones(h: Home): List<String> = phones.values.filter { p ->
        p.homeId == h.id && (p.online || sockets.relayJoined(p.relayId))
    }.map { it.name }

    private fun sync(acct: Account, body: JSONObject): JSONObject {
        val h = homeFor(acct, body.optString("home_id").ifBlank { null }) ?: return homeless(acct)
        val me = member(acct, h)
        if (!canEdit(me)) return homeJson(acct, h) // a restricted member's push changes nothing
        var dirty = false
        body.optJSONArray("devices")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val d = devices[o.optString("udn")]?.takeIf { it.homeId == h.id } ?: continue
                o.optString("name").trim().takeIf { it.isNotEmpty() && it != d.name }?.let { d.name = it; dirty = true }
                o.optString("room").trim().takeIf { it.isNotEmpty() && it != d.room }?.let { d.room = it; h.rooms += it; dirty = true }
            }
        }
        body.optJSONArray("deleted_scenes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name").ifBlank { null } ?: continue
                val at = o.optString("deleted_at").takeIf { parseIso(it) != null } ?: continue
                val scene = h.scenes[name]
                if (scene != null && parseIso(scene.updatedAt)!! > parseIso(at)!!) continue // edited after that deletion
                val known = h.deletedScenes[name]
                if (scene == null && known != null && parseIso(known)!! >= parseIso(at)!!) continue
                h.scenes.remove(name); h.deletedScenes[name] = at; dirty = true
            }
        }
        body.optJSONArray("scenes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name").ifBlank { null } ?: continue
                val at = o.optString("updated_at").takeIf { parseIso(it) != null } ?: continue
                val tomb = h.deletedScenes[name]
                if (tomb != null && parseIso(tomb)!! >= parseIso(at)!!) continue // deleted after this version
                val existing = h.scenes[name]
                if (existing != null && parseIso(existing.updatedAt)!! >= parseIso(at)!!) continue
                val acts = o.optJSONArray("actions") ?: JSONArray()
                h.scenes[name] = Scene(name, at, (0 until acts.length()).mapNotNull { k ->
                    val a = acts.optJSONObject(k) ?: return@mapNotNull null
                    Action(a.optString("udn").ifBlank { return@mapNotNull null }, a.optBoolean("on"),
                        if (a.has("brightness") && !a.isNull("brightness")) a.optInt("brightness") else null)
                })
                h.deletedScenes.remove(name)
                dirty = true
            }
        }
        body.optJSONArray("schedules")?.let { arr ->
            val incoming = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val days = o.optJSONArray("days") ?: JSONArray()
                Schedule(o.optString("udn").ifBlank { return@mapNotNull null }, o.optString("name"), o.optString("action"),
                    o.optInt("minutes_after_midnight"), (0 until days.length()).map { days.optInt(it) },
                    o.optString("timezone"), o.optBoolean("enabled", true))
            }
            if (incoming != h.schedules) { h.schedules.clear(); h.schedules += incoming; dirty = true }
        }
        if (dirty) changed(h.id)
        return homeJson(acct, h)
    }

    // ---- Helpers ----

    private fun releaseJson(): JSONObject {
        val r = release ?: fail(404, "no release")
        return JSONObject().put("version_name", r.versionName).put("version_code", r.versionCode)
            .put("url", "/api/app/release/apk").put("size", r.apk.size)
    }

    private fun accountFor(email: String): Account =
        accounts.getOrPut(email.lowercase()) { Account(email.lowercase(), "tok-" + UUID.randomUUID()) }

    internal fun accountByToken(token: String): Account? = accounts.values.firstOrNull { token.isNotBlank() && it.token == token }
    internal fun homeById(id: String): Home? = homes[id]
    private fun home(id: String) = homes[id] ?: fail(404, "no such home")

    /** The account's membership of [h] unless expired. */
    internal fun memberOf(acct: Account, h: Home): Member? = h.members.firstOrNull { it.email == acct.email && !it.expired }
    private fun member(acct: Account, h: Home): Member = memberOf(acct, h)
        ?: if (h.members.any { it.email == acct.email }) fail(403, "your access to this home has expired") else fail(403, "you are not a member of this home")
    private fun admin(acct: Account, h: Home, what: String) { if (member(acct, h).role != "admin") fail(403, "only an admin can $what") }
    private fun canEdit(m: Member) = m.role == "admin" || m.role == "user"
    private fun canControl(m: Member, udn: String) = canEdit(m) || (m.role == "restricted" && udn in m.deviceUdns)

    private fun validEmail(raw: String): String =
        raw.trim().lowercase().takeIf { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) } ?: fail(400, "a valid email is required")
    private fun validRole(role: String) = role.takeIf { it in setOf("admin", "user", "restricted") } ?: fail(400, "role must be admin, user or restricted")

    /** Something of [homeId] changed: tell its listeners (`config_changed`). */
    internal fun changed(homeId: String) = sockets.configChanged(homeId)

    private fun newId(prefix: String) = "$prefix-${nextId++}"
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifBlank { null } }
    private fun ok(json: JSONObject) = reply(200, json)
    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
    private fun err(message: String) = JSONObject().put("error", message)

    companion object {
        private fun utc() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun nowIso(): String = iso(System.currentTimeMillis())
        fun iso(ms: Long): String = utc().format(Date(ms))
        fun parseIso(s: String): Long? = runCatching { utc().apply { isLenient = false }.parse(s)?.time }.getOrNull()
    }
}
