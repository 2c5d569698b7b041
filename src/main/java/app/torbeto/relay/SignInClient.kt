package app.torbeto.relay

import org.json.JSONObject

/** Email sign-in against the relay server: a mailed code, then its check. Blocking, never throws. */
object SignInClient {

    /** Asks the server to mail a sign-in code to [email]. True when the server accepted. */
    fun requestCode(cfg: RelayConfig, email: String): Boolean =
        callApi(cfg, "POST", "/api/app/sign_in/code", JSONObject().put("email", email), auth = false)?.ok == true

    /** Verifies [code]; Ok carries the account. */
    fun verify(cfg: RelayConfig, email: String, code: String, deviceId: String, phoneName: String): Verify {
        val body = JSONObject().put("email", email).put("code", code)
            .put("device_id", deviceId).put("phone_name", phoneName)
        val r = callApi(cfg, "POST", "/api/app/sign_in/verify", body, auth = false) ?: return Verify.NetworkError
        if (r.code in 400..499) return Verify.BadCode
        val j = r.json
        val token = j.optString("token")
        if (!r.ok || token.isBlank()) return Verify.NetworkError
        return Verify.Ok(token, j.optString("email", email), j.optString("home_id"), j.optString("relay_id"), j.optString("role"))
    }

    sealed class Verify {
        data class Ok(val token: String, val email: String, val homeId: String, val relayId: String, val role: String) : Verify()
        object BadCode : Verify()        // server refused the code (4xx)
        object NetworkError : Verify()   // unreachable / 5xx / unparsable
    }
}
