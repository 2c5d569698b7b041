// Part of the relay server stand-in: its two Phoenix channel sockets.
package app.torbeto.stubs

import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Part of the relay server stand-in ([RelayServer]): its two Phoenix channel sockets, speaking the
 * vsn 2.0.0 JSON-array frames `[join_ref, ref, topic, event, payload]`. Heartbeats (topic
 * `phoenix`), `phx_join` and `phx_leave` are answered with `phx_reply`; pushes go out as
 * `[join_ref, null, topic, event, payload]`.
 *  - /relay/websocket?relay_id=..: topic `relay:<relay_id>` (joins only for a relay id the server
 *    knows). In: `inventory` {devices} stores the relay's devices, `state_report` {udn, value, on}
 *    their state, `ping`. Out: `command` {udn, action, value}, `config_changed` {}.
 *  - /appsocket/websocket?token=..: topic `homesync:<home_id>` (joins only for a member's token).
 *    Out: `config_changed` {} whenever something of that home changes.
 */
internal class RelayServerSockets(private val server: RelayServer) {

    enum class Kind { RELAY, APP }

    private val conns = mutableListOf<Conn>()

    /**
     * The vsn query parameter is never read, so every socket gets the 2.0.0 array frames. A
     * Phoenix endpoint instead picks its serializer from vsn, falls back to 1.0.0 JSON-object
     * frames when vsn is absent, and refuses a version it has no serializer for.
     */
    fun upgrade(kind: Kind, url: HttpUrl): MockResponse =
        MockResponse().withWebSocketUpgrade(Conn(kind, url.queryParameter("relay_id").orEmpty(), url.queryParameter("token").orEmpty()))

    /** True while a socket of [relayId] has joined its topic. */
    fun relayJoined(relayId: String): Boolean = synchronized(server.lock) {
        conns.any { it.kind == Kind.RELAY && "relay:$relayId" in it.joined }
    }

    /** Push [event] to the relay [relayId]; false when it isn't joined. */
    fun pushToRelay(relayId: String, event: String, payload: JSONObject): Boolean = synchronized(server.lock) {
        val targets = conns.filter { it.kind == Kind.RELAY && "relay:$relayId" in it.joined }
        targets.forEach { it.push("relay:$relayId", event, payload) }
        targets.isNotEmpty()
    }

    /** `config_changed` to the home's sync listeners and to the relays of its phones. */
    fun configChanged(homeId: String) = synchronized(server.lock) {
        val relayTopics = server.phones.values.filter { it.homeId == homeId }.map { "relay:${it.relayId}" }.toSet()
        for (c in conns) {
            val topics = if (c.kind == Kind.APP) setOf("homesync:$homeId") else relayTopics
            c.joined.keys.filter { it in topics }.forEach { c.push(it, "config_changed", JSONObject()) }
        }
    }

    fun closeAll() = synchronized(server.lock) { conns.toList() }.forEach { it.ws?.close(1001, "server stopping") }

    inner class Conn(val kind: Kind, private val relayId: String, private val token: String) : WebSocketListener() {
        var ws: WebSocket? = null
        /** Joined topics with their join_ref. */
        val joined = mutableMapOf<String, Any>()

        fun push(topic: String, event: String, payload: JSONObject) {
            ws?.send(JSONArray().put(joined[topic] ?: JSONObject.NULL).put(JSONObject.NULL).put(topic).put(event).put(payload).toString())
        }

        private fun reply(joinRef: Any, ref: Any, topic: String, status: String, response: JSONObject = JSONObject()) {
            ws?.send(JSONArray().put(joinRef).put(ref).put(topic).put("phx_reply")
                .put(JSONObject().put("status", status).put("response", response)).toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            synchronized(server.lock) { conns += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = runCatching { JSONArray(text) }.getOrNull() ?: return
            val joinRef = f.opt(0) ?: JSONObject.NULL
            val ref = f.opt(1) ?: JSONObject.NULL
            val topic = f.optString(2)
            val event = f.optString(3)
            val payload = f.optJSONObject(4) ?: JSONObject()
            synchronized(server.lock) {
                when {
                    topic == "phoenix" && event == "heartbeat" -> reply(JSONObject.NULL, ref, topic, "ok")
                    event == "phx_join" -> join(joinRef, ref, topic)
                    event == "phx_leave" -> { leave(topic); reply(joinRef, ref, topic, "ok") }
                    topic !in joined -> reply(joinRef, ref, topic, "error", JSONObject().put("reason", "unmatched topic"))
                    kind == Kind.RELAY -> { relayEvent(event, payload); reply(joinRef, ref, topic, "ok") }
                    else -> reply(joinRef, ref, topic, "error", JSONObject().put("reason", "unknown event"))
                }
            }
        }

        private fun join(joinRef: Any, ref: Any, topic: String) {
            val reason = when (kind) {
                Kind.RELAY -> when {
                    topic != "relay:$relayId" -> "topic doesn't match relay_id"
                    server.phones[relayId] == null -> "unknown relay"
                    else -> null
                }
                Kind.APP -> {
                    val acct = server.accountByToken(token)
                    val home = topic.removePrefix("homesync:").takeIf { topic.startsWith("homesync:") }?.let { server.homeById(it) }
                    when {
                        acct == null -> "unauthorized"
                        home == null -> "unknown home"
                        server.memberOf(acct, home) == null -> "not a member"
                        else -> null
                    }
                }
            }
            if (reason != null) {
                reply(joinRef, ref, topic, "error", JSONObject().put("reason", reason))
                return
            }
            joined[topic] = joinRef
            reply(joinRef, ref, topic, "ok")
            if (kind == Kind.RELAY) {
                server.deliverQueued(relayId)
                server.phones[relayId]?.homeId?.let { server.changed(it) } // presence
            }
        }

        private fun leave(topic: String) {
            if (joined.remove(topic) != null && kind == Kind.RELAY) server.phones[relayId]?.homeId?.let { server.changed(it) }
        }

        private fun relayEvent(event: String, payload: JSONObject) {
            val touched = mutableSetOf<String?>()
            when (event) {
                "inventory" -> {
                    val arr = payload.optJSONArray("devices") ?: JSONArray()
                    val seen = mutableSetOf<String>()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val udn = o.optString("udn").ifBlank { null } ?: continue
                        seen += udn
                        val d = server.devices.getOrPut(udn) {
                            RelayServer.Device(udn, o.optString("friendly_name").ifBlank { "Wemo" }, null)
                        }
                        d.type = o.optString("device_type").ifBlank { d.type }
                        o.optString("ip").ifBlank { null }?.let { d.ip = it }
                        if (o.optInt("port") > 0) d.port = o.optInt("port")
                        if (o.has("on")) d.on = o.optBoolean("on")
                        d.online = o.optBoolean("reachable", true)
                        d.relayId = relayId
                        touched += d.homeId
                    }
                    // Devices this relay reported before and left out now went offline.
                    server.devices.values.filter { it.relayId == relayId && it.udn !in seen && it.online }
                        .forEach { it.online = false; touched += it.homeId }
                }
                "state_report" -> server.devices[payload.optString("udn")]?.let { d ->
                    d.on = if (payload.has("on")) payload.optBoolean("on") else payload.optInt("value") == 1
                    d.online = true
                    d.desiredOn = null
                    touched += d.homeId
                }
                // "ping" needs only the ok reply.
            }
            touched.filterNotNull().forEach { server.changed(it) }
        }

        private fun gone() = synchronized(server.lock) {
            val wasRelay = kind == Kind.RELAY && joined.isNotEmpty()
            joined.clear()
            conns -= this
            if (wasRelay) server.phones[relayId]?.homeId?.let { server.changed(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
    }
}
