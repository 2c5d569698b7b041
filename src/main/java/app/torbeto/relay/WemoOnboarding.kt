package app.torbeto.relay

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Thin client for the Wemo firmware's self-hosted SETUP mode (the UPnP "SOAP" HTTP
 * endpoints the Wemo Wi-Fi setup page talks to). Joins a Wemo to a Wi-Fi network
 * from the phone.
 *
 * Protocol:
 *  - The Wemo AP serves `GET /setup.xml` and accepts SOAP POSTs at
 *    `http://10.22.22.1:<port>` (ports 49153/49152/49154/49155 are tried in that order).
 *  - `WiFiSetup:1 GetApList` lists hotspots in range.
 *  - `metainfo:1 GetMetaInfo` returns `<mac>|<serialNo>|...`.
 *  - `WiFiSetup:1 ConnectHomeNetwork` takes the target AP + a password encrypted with
 *    the device's MAC+serial (AES-128-CBC), then joins it.
 *  - `WiFiSetup:1 GetNetworkStatus` polls: 1 success, 2 password rejected.
 *  - `WiFiSetup:1 CloseSetup`, then `basicevent:1 SetSetupDoneStatus` on success.
 *
 * Networking: the Wemo's AP has **no internet**, so requesting a Wi-Fi-only, non-default
 * network via [ConnectivityManager.requestNetwork] hands us that network's
 * [android.net.Network]. We build OkHttp sockets bound to it with Network#getSocketFactory.
 *
 * All methods are blocking — call off the main thread. [bindToWemoWifi] is the exception.
 */
object WemoOnboarding {
    private const val TAG = "WemoOnboarding"
    /** Host of the Wemo's setup network; a run or test may point it at 127.0.0.1. */
    @Volatile var setupHost = "10.22.22.1"

    private const val WIFI_SVC = "urn:Belkin:service:WiFiSetup:1"
    private const val WIFI_PATH = "/upnp/control/WiFiSetup1"
    private const val BASIC_SVC = "urn:Belkin:service:basicevent:1"
    private const val BASIC_PATH = "/upnp/control/basicevent1"
    private const val META_SVC = "urn:Belkin:service:metainfo:1"
    private const val META_PATH = "/upnp/control/metainfo1"

    // Default client (no network binding); the Wemo-network binding below takes precedence.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    @Volatile private var boundHttp: OkHttpClient? = null
    private var cm: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    data class SetupDevice(val baseUrl: String, val udn: String, val friendlyName: String)
    data class Ap(val ssid: String, val channel: String, val authMode: String, val encryption: String)

    sealed class Result {
        object Success : Result()
        data class Failed(val reason: String) : Result()
    }

    /**
     * Ask Android for a Wi-Fi-only, internet-less network so subsequent onboarding calls go
     * out OVER the Wemo's AP even when the phone's default network has internet. Call once
     * when the user taps Join; pair with [unbind] when finished. Any previous binding is
     * released first, so it is safe to call again to re-acquire.
     */
    fun bindToWemoWifi(context: Context) {
        // Releasing first keeps at most one callback registered, so repeated calls don't stack
        // network requests.
        unbind()
        val manager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        cm = manager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback runs on a ConnectivityManager thread. boundHttp is volatile so
                // blocking callers see the new client.
                boundHttp = http.newBuilder().socketFactory(network.socketFactory).build()
                Log.i(TAG, "bound onboarding sockets to Wemo Wi-Fi")
            }
            override fun onLost(network: Network) {
                // Losing the network falls back to the unbound client. Requests then go over the
                // default network until onAvailable fires again.
                boundHttp = null
            }
        }
        netCallback = cb
        try {
            // If the request throws, the callback stays stored. unbind still tries to unregister
            // it, and runCatching absorbs that failure.
            manager.requestNetwork(request, cb)
        } catch (t: Throwable) {
            Log.w(TAG, "requestNetwork failed: ${t.message}")
        }
    }

    /** Release the Wemo-network binding (call when onboarding finishes or the screen closes). */
    fun unbind() {
        // Unregistering an unknown callback throws. runCatching keeps unbind callable repeatedly
        // and before any bind.
        runCatching { netCallback?.let { cm?.unregisterNetworkCallback(it) } }
        netCallback = null
        boundHttp = null
    }

    /**
     * Until onAvailable has fired, or after onLost, this returns the unbound client.
     */
    private fun client(): OkHttpClient = boundHttp ?: http

    /** Common Wemo setup-mode ports. The first that serves a Belkin setup.xml wins. */
    private val CANDIDATE_PORTS = listOf(49153, 49152, 49154, 49155)

    /** Find the Wemo's setup device. Returns null if it isn't reachable (phone not on Wemo Wi-Fi). */
    fun locate(): SetupDevice? {
        for (port in CANDIDATE_PORTS) {
            val base = "http://$setupHost:$port"
            // Connection errors, non-2xx responses and empty bodies all just move on to the next
            // port.
            val xml = runCatching {
                val req = Request.Builder().url("$base/setup.xml").build()
                client().newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.string() else null
                }
            }.getOrNull() ?: continue
            // Requiring "Belkin" in the body keeps a non-Wemo HTTP server on the same host and
            // port from being chosen.
            if (!xml.contains("Belkin", ignoreCase = true)) continue
            val udn = tag(xml, "UDN") ?: "unknown"
            val name = tag(xml, "friendlyName") ?: "Wemo"
            Log.i(TAG, "setup device found at $base ($name / $udn)")
            return SetupDevice(base, udn, name)
        }
        Log.w(TAG, "no Wemo setup device at $setupHost on $CANDIDATE_PORTS")
        return null
    }

    /** Scan for hotspots the Wemo can see. */
    fun listAps(dev: SetupDevice): List<Ap> {
        val resp = soap(dev.baseUrl, WIFI_PATH, WIFI_SVC, "GetApList", "") ?: return emptyList()
        val apList = tag(resp, "ApList") ?: return emptyList()
        return parseApList(apList)
    }

    /**
     * Join the Wemo to [targetSsid]. Returns once the Wemo confirms joining (status 1),
     * rejects the password (status 2), or [timeoutSeconds] elapse.
     */
    fun onboard(targetSsid: String, targetPassword: String, timeoutSeconds: Int = 25): Result {
        val dev = locate()
            ?: return Result.Failed("Wemo not found in setup mode. Join its 'Wemo.*' Wi-Fi first.")

        val aps = listAps(dev)
        // Matching is exact and case-sensitive, and the first entry with that SSID wins.
        val ap = aps.firstOrNull { it.ssid == targetSsid }
            ?: return Result.Failed("The Wemo can't see network \"$targetSsid\". " +
                "Move it closer to the router/hotspot.")
        Log.i(TAG, "target AP: ${ap.ssid} ch=${ap.channel} auth=${ap.authMode} enc=${ap.encryption}")

        // Fail fast on networks the Wemo can't join (WPA3 is unsupported).
        val supported = setOf("NONE", "AES", "TKIPAES")
        // Encryption values outside this set, including WPA3 ones, are refused before any request
        // reaches the Wemo.
        if (ap.encryption !in supported) {
            return Result.Failed(
                "Network \"$targetSsid\" uses ${ap.encryption}, which the Wemo can't join (WPA3 is unsupported)."
            )
        }

        // Encrypt the password with the device's MAC+serial — unless the network is open.
        val auth: String
        val password: String
        // Only encrypted networks need GetMetaInfo. Its value is "<mac>|<serial>|...", and fields
        // past the second are ignored.
        if (ap.encryption != "NONE") {
            auth = ap.authMode
            val meta = soap(dev.baseUrl, META_PATH, META_SVC, "GetMetaInfo", "")
            val metaInfo = meta?.let { tag(it, "MetaInfo") }
                ?: return Result.Failed("Couldn't read the Wemo's meta info (needed to encrypt the password).")
            val parts = metaInfo.split("|")
            if (parts.size < 2) return Result.Failed("Unexpected MetaInfo format from Wemo.")
            password = encryptPassword(targetPassword, parts[0], parts[1])
        } else {
            auth = "OPEN"
            password = ""
        }

        // The SSID is XML character data inside <ssid>, so &, < and > are escaped.
        val ssid = targetSsid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val body = "<ssid>$ssid</ssid><auth>$auth</auth><password>$password" +
            "</password><encrypt>${ap.encryption}</encrypt><channel>${ap.channel}</channel>"
        // ConnectHomeNetwork is sent twice, 120 ms apart. Failures of either send are ignored, and
        // the status poll below decides the outcome.
        repeat(2) {
            soap(dev.baseUrl, WIFI_PATH, WIFI_SVC, "ConnectHomeNetwork", body)
            Thread.sleep(120)
        }

        val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
        var status = ""
        // Each poll waits 1 s first. With the default 25 s this is at most about 25 polls, each of
        // which may also block on the client timeouts.
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000)
            // Keep the last known status when the poll fails.
            status = soap(dev.baseUrl, WIFI_PATH, WIFI_SVC, "GetNetworkStatus", "")
                ?.let { tag(it, "NetworkStatus") } ?: status
            Log.d(TAG, "network status: $status")
            if (status == "1" || status == "2") break
        }
        // Always close setup, whatever the outcome.
        soap(dev.baseUrl, WIFI_PATH, WIFI_SVC, "CloseSetup", "")

        // SetSetupDoneStatus is sent only after CloseSetup and only on status 1. Its result is not
        // checked.
        return when (status) {
            "1" -> {
                soap(dev.baseUrl, BASIC_PATH, BASIC_SVC, "SetSetupDoneStatus", "")
                Log.i(TAG, "Wemo joined \"$targetSsid\"")
                Result.Success
            }
            "2" -> Result.Failed("Wemo rejected the password (it must be at least 8 characters).")
            else -> Result.Failed("Wemo did not confirm joining \"$targetSsid\" " +
                "(last status: ${status.ifBlank { "none" }}). Try again.")
        }
    }

    /**
     * Encrypt a Wi-Fi password the way the Wemo firmware expects.
     *
     * Algorithm:
     *   keydata  = first6(MAC) + serialNo + last6(MAC)                (method 1)
     *            = first6(MAC) + serialNo + last6(MAC) + "b3{8t;80dIN{ra83eC1s?M70?683@2Yf" (method 2)
     *   salt     = keydata.substring(0, 8)
     *   key      = MD5(keydata + salt)       → AES-128 key bytes
     *   IV       = keydata.substring(0, 16)  → used as raw chars, NOT hex, NOT reversed
     *   AES/CBC/PKCS5Padding(key, IV), base64-encode.
     *   With [addLengths] (and not method 2), the hex length of the encoded password and the
     *   hex length of the plain password (two digits each) are appended.
     */
    fun encryptPassword(
        password: String, mac: String, serial: String,
        method: Int = 1, addLengths: Boolean = true
    ): String {
        // Keydata is the first 6 MAC characters, then the serial, then MAC characters 6 to 11. A
        // MAC shorter than 12 characters throws here instead of returning.
        var keydata = mac.substring(0, 6) + serial + mac.substring(6, 12)
        if (method == 2) keydata += "b3{8t;80dIN{ra83eC1s?M70?683@2Yf"

        // The salt is appended to the keydata before hashing.
        val salt = keydata.substring(0, 8)
        val iv = keydata.substring(0, 16)
        if (salt.length != 8 || iv.length != 16) {
            Log.w(TAG, "device meta may be unsupported (keydata too short: ${keydata.length})")
        }

        // MD5 always yields 16 bytes, so the key is AES-128 whatever the keydata length.
        val keyBytes = MessageDigest.getInstance("MD5")
            .digest((keydata + salt).toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        var encoded = Base64.encodeToString(
            cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP
        )
        if (addLengths && method != 2) {
            // Appends two lowercase hex digits for each length. For example, an 8-character
            // password pads to one 16-byte block, which Base64 turns into 24 characters, so "18"
            // and then "08" are appended. A length of 256 or more gives three digits.
            encoded += "%02x".format(encoded.length) + "%02x".format(password.length)
        }
        return encoded
    }

    // --- internals ---------------------------------------------------------

    /**
     * Parse the firmware's `<ApList>` blob. Entries are newline-separated and may carry a
     * trailing `,`; fields within an entry are pipe-delimited: `<ssid>|<channel>|...|<auth>/<enc>`
     * (or `…|Unknown`, which is skipped).
     */
    private fun parseApList(apList: String): List<Ap> {
        val out = mutableListOf<Ap>()
        for (raw in apList.split("\n")) {
            // Trailing commas are stripped after trimming, so "ssid|6|WPA2PSK/AES," keeps "AES" as
            // the last field.
            val line = raw.trim().trimEnd(',')
            if (line.isBlank() || !line.contains("|")) continue
            val parts = line.split("|")
            if (parts.size < 2) continue
            val ssid = parts[0].trim()
            val channel = parts[1].trim()
            // Security is always read from the last field, however many middle fields an entry
            // has.
            val secField = parts.last().trim()
            if (ssid.isBlank() || secField == "Unknown") continue
            val sec = secField.split("/")
            // Without a "/" in the last field, the mode falls back to auth "OPEN" and encryption
            // "NONE". Onboard then treats that network as open.
            val authMode = sec.getOrElse(0) { "OPEN" }
            val encryption = sec.getOrElse(1) { "NONE" }
            out.add(Ap(ssid, channel, authMode, encryption))
        }
        return out
    }

    private fun soap(baseUrl: String, path: String, service: String, action: String, inner: String): String? {
        val envelope =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
            "<s:Body><u:$action xmlns:u=\"$service\">$inner</u:$action></s:Body></s:Envelope>"
        val req = Request.Builder()
            .url("$baseUrl$path")
            .addHeader("Content-Type", "text/xml; charset=\"utf-8\"")
            .addHeader("SOAPACTION", "\"$service#$action\"")
            .post(envelope.toRequestBody())
            .build()
        // Returns null on any I/O error or non-2xx status. Callers treat null as "no answer"
        // rather than an exception.
        return runCatching {
            client().newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.onFailure { Log.w(TAG, "SOAP $action failed: ${it.message}") }.getOrNull()
    }

    private fun tag(xml: String, name: String): String? {
        // Non-greedy and DOT_MATCHES_ALL: the first occurrence wins, and its content may span
        // lines. A tag carrying attributes won't match.
        val m = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)
        return m?.groupValues?.get(1)?.trim()
    }
}
