package app.torbeto.relay

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The app's OkHttp client for the relay server: short connect, modest read timeouts. */
fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .writeTimeout(10, TimeUnit.SECONDS)
    .build()

/**
 * One lazily built client for every API call, so its connection pool is shared.
 */
private val apiHttp: OkHttpClient by lazy { createHttpClient() }
private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

/** A server answer: HTTP [code] and its JSON body (empty when the body is not JSON). */
internal class ApiReply(val code: Int, val json: JSONObject) {
    val ok get() = code in 200..299
    /** The server's `{"error": ...}` text, else a generic one with the code. */
    val error: String get() = json.optString("error").ifBlank { "Server error ($code)" }
}

/**
 * One JSON call to the relay server under [RelayConfig.httpBase] with the Bearer token (when
 * [auth] and one is set). Null when the server could not be reached; never throws.
 */
internal fun callApi(
    cfg: RelayConfig,
    method: String,
    path: String,
    body: JSONObject? = null,
    auth: Boolean = true,
): ApiReply? = runCatching {
    // Trimming the trailing slash avoids a double slash, since every path starts with "/".
    val builder = Request.Builder()
        .url(cfg.httpBase().trimEnd('/') + path)
        .header("Accept", "application/json")
    if (auth && cfg.token.isNotBlank()) builder.header("Authorization", "Bearer ${cfg.token}")
    val reqBody = body?.toString()?.toRequestBody(JSON_TYPE)
    // OkHttp requires a body for POST and PATCH and forbids one for GET, so body-less POSTs send
    // "{}" and GET/DELETE send none.
    builder.method(method, reqBody ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON_TYPE))
    apiHttp.newCall(builder.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // An empty or non-JSON body becomes an empty object, so error falls back to "Server error
        // (code)".
        ApiReply(resp.code, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
    }
}.getOrNull()
