package app.torbeto.relay

import android.content.Context
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's REST client of the relay server for homes, devices and the account. All calls block
 * (run them off the main thread) and never throw: a failure gives null, false, an error text or an
 * empty set, as each member says.
 */
object HomesClient {

    /** Where a phone sits after creating or binding a home: the home and this phone's relay id. */
    data class Located(val homeId: String, val relayId: String)

    /** Who this phone is on the server. */
    data class Identity(val relayId: String, val homeId: String, val email: String, val phoneName: String)

    /** What deleting a home takes with it; [deleted] is true once it is gone. */
    data class HomeDeletion(val members: Int, val scenes: Int, val schedules: Int, val plugs: Int, val deleted: Boolean)

    /** What deleting the account would do: homes deleted with it (their names), homes only left. */
    data class DeletionSummary(val homesDeleted: List<String>, val homesLeft: List<String>, val devicesDeleted: Int)

    /** The account's homes with this account's role in each; null on failure. */
    fun list(cfg: RelayConfig): List<HomeRef>? {
        /**
         * A failed call and an answer without a homes array both give null; an empty array gives
         * an empty list.
         */
        val r = callApi(cfg, "GET", "/api/app/homes")?.takeIf { it.ok } ?: return null
        val arr = r.json.optJSONArray("homes") ?: return null
        return (0 until arr.length()).mapNotNull { i ->
            val h = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries with a blank id are dropped; name and role may come back as empty strings.
            HomeRef(h.optString("id").ifBlank { return@mapNotNull null }, h.optString("name"), h.optString("role"))
        }
    }

    /** Create a home named [name] with this account as admin and bind this phone to it. */
    fun createHome(cfg: RelayConfig, name: String, deviceId: String): Located? =
        located(callApi(cfg, "POST", "/api/app/homes", JSONObject().put("name", name).put("device_id", deviceId)))

    /** Bind this phone to [homeId]; the answer names the phone's relay id. */
    fun bind(cfg: RelayConfig, homeId: String, deviceId: String): Located? =
        located(callApi(cfg, "POST", "/api/app/homes/${enc(homeId)}/bind", JSONObject().put("device_id", deviceId)))

    /** Preview ([confirm] false) or perform ([confirm] true) the deletion of a home; null on failure. */
    fun deleteHome(cfg: RelayConfig, homeId: String, confirm: Boolean): HomeDeletion? {
        // Missing counts read as 0 and a missing deleted flag as false, so a preview reports
        // deleted = false.
        val r = callApi(cfg, "DELETE", "/api/app/homes/${enc(homeId)}?confirm=$confirm")?.takeIf { it.ok } ?: return null
        val j = r.json
        return HomeDeletion(
            j.optInt("members"), j.optInt("scenes"), j.optInt("schedules"), j.optInt("plugs"),
            j.optBoolean("deleted", false),
        )
    }

    /** Rename a home; the saved name, or null on failure. */
    fun renameHome(cfg: RelayConfig, homeId: String, name: String): String? {
        val r = callApi(cfg, "PATCH", "/api/app/homes/${enc(homeId)}", JSONObject().put("name", name))
            ?.takeIf { it.ok } ?: return null
        // Null also when the call succeeded but the answer lacks the home object or its name is
        // blank.
        return r.json.optJSONObject("home")?.optString("name")?.ifBlank { null }
    }

    /** Which of [udns] some home has claimed. Needs no account; empty on failure. */
    fun claimedPlugs(cfg: RelayConfig, udns: List<String>): Set<String> {
        // auth = false sends no Bearer header even when signed in. A failure and "none claimed"
        // both give an empty set.
        val r = callApi(cfg, "POST", "/api/app/devices/claimed", JSONObject().put("udns", JSONArray(udns)), auth = false)
            ?.takeIf { it.ok } ?: return emptySet()
        return strings(r.json.optJSONArray("claimed")).toSet()
    }

    /** Switch a device through the relay that reports it; true when the server accepted. */
    fun command(cfg: RelayConfig, udn: String, on: Boolean): Boolean =
        callApi(cfg, "POST", "/api/app/devices/command", JSONObject().put("udn", udn).put("on", on))?.ok == true

    /** This phone's identity (registered on first call); null on failure. */
    fun whoami(cfg: RelayConfig, deviceId: String): Identity? {
        // The device id is URL-encoded into the query. Missing fields read as empty strings, not
        // as failure.
        val r = callApi(cfg, "GET", "/api/app/whoami?device_id=${enc(deviceId)}")?.takeIf { it.ok } ?: return null
        val j = r.json
        return Identity(j.optString("relay_id"), j.optString("home_id"), j.optString("email"), j.optString("phone_name"))
    }

    /** Save this phone's name (the phone is the relay [RelayConfig.relayId]); the saved name or null. */
    fun rename(cfg: RelayConfig, phoneName: String): String? {
        // The relay id comes from the config, so this always renames the phone bound there.
        val r = callApi(cfg, "PATCH", "/api/app/phone", JSONObject().put("relay_id", cfg.relayId).put("name", phoneName))
            ?.takeIf { it.ok } ?: return null
        return r.json.optString("name").ifBlank { null }
    }

    /** Rename a device on the server; null on success, else the error text. */
    fun renameDevice(cfg: RelayConfig, udn: String, name: String): String? {
        // "Server unreachable" only when no reply came back; otherwise the server's own error
        // text.
        val r = callApi(cfg, "POST", "/api/app/devices/rename", JSONObject().put("udn", udn).put("name", name))
            ?: return "Server unreachable"
        return if (r.ok) null else r.error
    }

    /**
     * Put a device into [homeId] (adopt a newcomer or move it between homes). [knownUdns] are the
     * plugs this phone reaches on its LAN. Null on success, else the error text.
     */
    fun assignDevice(
        cfg: RelayConfig,
        udn: String,
        homeId: String,
        name: String,
        type: String,
        ip: String?,
        port: Int?,
        knownUdns: List<String>,
    ): String? {
        // Unknown ip and port go out as JSON null rather than being left out, since org.json drops
        // keys put with null.
        val body = JSONObject()
            .put("udn", udn).put("home_id", homeId).put("name", name).put("device_type", type)
            .put("ip", ip ?: JSONObject.NULL).put("port", port ?: JSONObject.NULL)
            .put("known_udns", JSONArray(knownUdns))
        val r = callApi(cfg, "POST", "/api/app/devices/assign", body) ?: return "Server unreachable"
        return if (r.ok) null else r.error
    }

    /** Ask the server which home each of [udns] is in and record it in [DeviceStatusStore]. */
    fun refreshDeviceStatus(ctx: Context, cfg: RelayConfig, udns: List<String>) {
        val r = callApi(cfg, "POST", "/api/app/devices/status", JSONObject().put("udns", JSONArray(udns)))
            ?.takeIf { it.ok } ?: return
        // On failure, or without a devices array, DeviceStatusStore is left as it was.
        val arr = r.json.optJSONArray("devices") ?: return
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            val udn = d.optString("udn").ifBlank { null } ?: continue
            // A JSON null home_id is stored as the empty string; mine defaults to false when
            // absent.
            val homeId = if (d.isNull("home_id")) "" else d.optString("home_id")
            DeviceStatusStore.set(ctx, udn, homeId, d.optBoolean("mine", false))
        }
    }

    /** What deleting the account would remove; null on failure. */
    fun deletionSummary(cfg: RelayConfig, deviceId: String): DeletionSummary? {
        // Missing lists read as empty and a missing count as 0.
        val r = callApi(cfg, "GET", "/api/app/account/deletion?device_id=${enc(deviceId)}")?.takeIf { it.ok } ?: return null
        val j = r.json
        return DeletionSummary(strings(j.optJSONArray("homes_deleted")), strings(j.optJSONArray("homes_left")), j.optInt("devices_deleted"))
    }

    /** Delete the account for good; true when the server did. */
    fun deleteAccount(cfg: RelayConfig, deviceId: String): Boolean =
        callApi(cfg, "DELETE", "/api/app/account?device_id=${enc(deviceId)}")?.ok == true

    /**
     * A 2xx answer without home_id counts as failure; relay_id may still come back empty.
     */
    private fun located(r: ApiReply?): Located? {
        val j = r?.takeIf { it.ok }?.json ?: return null
        val homeId = j.optString("home_id").ifBlank { null } ?: return null
        return Located(homeId, j.optString("relay_id"))
    }

    /**
     * A null array gives an empty list, and blank entries are dropped.
     */
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optString(it).ifBlank { null } }

    /**
     * Form encoding keeps a value in one path segment or query value, e.g. "a/b" becomes "a%2Fb".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
