package app.torbeto.relay

import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay server's family roster of the home in [RelayConfig.homeId], in [HomesClient]'s style:
 * blocking, never throws. Changes answer the roster as it stands after them, or the server's error.
 */
object FamilyClient {

    /** The roster, or null on failure. */
    fun list(cfg: RelayConfig): Roster? =
        callApi(cfg, "GET", membersPath(cfg))?.takeIf { it.ok }?.let { roster(it.json) }

    /** Invite [email] with [role]; [udns] are a restricted member's plugs, [expiresAt] ISO or null = never. */
    fun invite(cfg: RelayConfig, email: String, role: String, udns: List<String>, expiresAt: String?): FamilyResult =
        result(callApi(cfg, "POST", membersPath(cfg), memberBody(role, udns, expiresAt).put("email", email)))

    /** Change a member's role, restricted plugs and expiry. */
    fun updateRole(cfg: RelayConfig, memberId: String, role: String, udns: List<String>, expiresAt: String?): FamilyResult =
        result(callApi(cfg, "PATCH", "${membersPath(cfg)}/$memberId", memberBody(role, udns, expiresAt)))

    /** Remove a member (or withdraw an invite). */
    fun remove(cfg: RelayConfig, memberId: String): FamilyResult =
        result(callApi(cfg, "DELETE", "${membersPath(cfg)}/$memberId"))

    /**
     * The home id goes into the path as it stands; every roster call targets the home saved in the
     * config, not one passed in.
     */
    private fun membersPath(cfg: RelayConfig) = "/api/app/homes/${cfg.homeId}/members"

    /**
     * org.json drops a key that is put with a Kotlin null, so JSONObject.NULL is what sends an
     * explicit "expires_at": null (never expires). device_udns is always sent, empty for
     * unrestricted roles.
     */
    private fun memberBody(role: String, udns: List<String>, expiresAt: String?) = JSONObject()
        .put("role", role).put("device_udns", JSONArray(udns)).put("expires_at", expiresAt ?: JSONObject.NULL)

    /**
     * A null reply means no answer at all; any non-2xx carries the server's error text or "Server
     * error (code)".
     */
    private fun result(r: ApiReply?): FamilyResult = when {
        r == null -> FamilyResult.Err("Server unreachable")
        !r.ok -> FamilyResult.Err(r.error)
        else -> FamilyResult.Ok(roster(r.json))
    }

    private fun roster(j: JSONObject): Roster {
        // An answer without a members array reads as an empty roster, not a failure; non-object
        // entries are skipped.
        val arr = j.optJSONArray("members") ?: JSONArray()
        val members = (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            val udns = m.optJSONArray("device_udns") ?: JSONArray()
            Member(
                id = m.optString("id"),
                email = m.optString("email"),
                role = m.optString("role"),
                active = m.optBoolean("active"),
                expired = m.optBoolean("expired"),
                expiresAt = if (m.isNull("expires_at")) null else m.optString("expires_at").ifBlank { null },
                deviceUdns = (0 until udns.length()).mapNotNull { udns.optString(it).ifBlank { null } },
            )
        }
        // A null or blank you_role both become null.
        return Roster(if (j.isNull("you_role")) null else j.optString("you_role").ifBlank { null }, members)
    }
}
