/*
 * Wraps the relay server's sequence endpoints under one home's path. Each method builds its path
 * from base and, where needed, a JSON body, then hands the ApiReply to result. result turns a null
 * reply into an unreachable message and a non-2xx code into the server's error text, and it parses
 * a 2xx answer into Sequence objects.
 */
package app.torbeto.relay

import org.json.JSONObject

/**
 * The relay server's sequences of the home in [RelayConfig.homeId]. Every call blocks, never
 * throws, and answers the home's sequence list after the call, or [SeqResult.Err].
 */
object SequencesClient {

    fun list(cfg: RelayConfig): SeqResult = result(callApi(cfg, "GET", base(cfg)))

    fun create(cfg: RelayConfig, name: String): SeqResult =
        result(callApi(cfg, "POST", base(cfg), JSONObject().put("name", name)))

    fun addStep(cfg: RelayConfig, sequenceId: String, udn: String, deviceName: String?, action: String, delayMs: Int): SeqResult {
        // A missing device name goes out as JSON null, so the device_name key is always present.
        val body = JSONObject().put("udn", udn).put("device_name", deviceName ?: JSONObject.NULL)
            .put("action", action).put("delay_ms", delayMs)
        return result(callApi(cfg, "POST", "${base(cfg)}/$sequenceId/steps", body))
    }

    fun setLoop(cfg: RelayConfig, sequenceId: String, loop: Boolean): SeqResult =
        result(callApi(cfg, "PATCH", "${base(cfg)}/$sequenceId", JSONObject().put("loop", loop)))

    fun play(cfg: RelayConfig, sequenceId: String): SeqResult = result(callApi(cfg, "POST", "${base(cfg)}/$sequenceId/play"))

    fun stop(cfg: RelayConfig, sequenceId: String): SeqResult = result(callApi(cfg, "POST", "${base(cfg)}/$sequenceId/stop"))

    fun delete(cfg: RelayConfig, sequenceId: String): SeqResult = result(callApi(cfg, "DELETE", "${base(cfg)}/$sequenceId"))

    /**
     * The home id is placed in the path as it stands, with no URL encoding.
     */
    private fun base(cfg: RelayConfig) = "/api/app/homes/${cfg.homeId}/sequences"

    private fun result(r: ApiReply?): SeqResult {
        if (r == null) return SeqResult.Err("Server unreachable")
        if (!r.ok) return SeqResult.Err(r.error)
        // A 2xx answer without a sequences array counts as a failure. Malformed entries inside the
        // array are only skipped.
        val arr = r.json.optJSONArray("sequences") ?: return SeqResult.Err("Bad answer from server")
        return SeqResult.Ok((0 until arr.length()).mapNotNull { i ->
            val s = arr.optJSONObject(i) ?: return@mapNotNull null
            // With no steps array the range below is empty, so the !! is reached only when steps
            // is non-null.
            val steps = s.optJSONArray("steps")
            Sequence(
                id = s.optString("id"),
                name = s.optString("name"),
                loop = s.optBoolean("loop"),
                running = s.optBoolean("running"),
                steps = (0 until (steps?.length() ?: 0)).mapNotNull { k ->
                    val st = steps!!.optJSONObject(k) ?: return@mapNotNull null
                    SeqStep(
                        id = st.optString("id"),
                        udn = if (st.isNull("udn")) null else st.optString("udn").ifBlank { null },
                        deviceName = if (st.isNull("device_name")) null else st.optString("device_name").ifBlank { null },
                        action = st.optString("action"),
                        delayMs = st.optInt("delay_ms"),
                    )
                },
            )
        })
    }
}
