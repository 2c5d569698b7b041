package app.torbeto.relay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * UPnP/SOAP control of Belkin Wemo switches on the same Wi-Fi: search with
 * **SSDP**, fetch the device's **setup.xml**, and toggle with a **SOAP** call
 * (`SetBinaryState`) to the device's control endpoint.
 *
 * Wemo speaks plain SOAP over HTTP, so it is implemented directly with OkHttp.
 *
 * The HTTP clients are bound to the **Wi-Fi** network. Discovered devices
 * (UDN, friendly name, type, address, last known on/off) are persisted.
 */
object WemoDevices : DeviceBackend {

    private const val TAG = "WemoDevices"
    private const val PREFS = "torbeto_known_devices"
    private const val KEY_DEVICES = "devices"
    /** SSDP group the M-SEARCH goes to; a run or test may point it at 127.0.0.1. */
    @Volatile var ssdpGroup = "239.255.255.250"
    private const val SSDP_PORT = 1900
    private const val SERVICE = "urn:Belkin:service:basicevent:1"

    private val SEARCH_TARGETS = listOf(
        "urn:Belkin:device:controllee:1",
        "urn:Belkin:device:insight:1",
        "urn:Belkin:device:lightswitch:1",
        "urn:Belkin:device:dimmer:1",
        "ssdp:all",
    )

    /** Ports probed on every host during the subnet census. */
    private val SWEEP_PORTS = intArrayOf(49153, 49152, 49154)

    private data class Wemo(
        val udn: String,
        val friendlyName: String,
        val deviceType: String,
        val ip: String,
        val port: Int,
        @Volatile var on: Boolean,
        @Volatile var reachable: Boolean = true,
        @Volatile var signal: Int? = null,
    ) {
        val controlUrl get() = "http://$ip:$port/upnp/control/basicevent1"
        val setupUrl get() = "http://$ip:$port/setup.xml"
    }

    private val devices = ConcurrentHashMap<String, Wemo>()
    @Volatile private var loaded = false

    @Volatile private var lanNetwork: android.net.Network? = null
    private val discoveryLock = Any()

    /** Human-readable report of the last scan (SSDP / knock / census with
     *  timing and first unusual errors). */
    @Volatile var lastScanReport: String = ""

    @Volatile private var http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()

    /** Short-timeout client for the subnet census. */
    @Volatile private var sweepHttp: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(400, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()

    // Unbound clients on the default network, used when the Wi-Fi-bound census finds nothing.
    private val defaultSweepHttp: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(400, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()

    private val defaultLanHttp: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()

    private fun wifiNetwork(context: Context): android.net.Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        return cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    private fun bindToWifi(wifi: android.net.Network) {
        // If the network is unchanged, the existing clients are kept. When the default client was
        // installed by the census fallback, it stays in place.
        if (lanNetwork == wifi) return
        lanNetwork = wifi
        http = OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .socketFactory(wifi.socketFactory)
            .build()
        // The census's fast client too, so the sweep also goes over Wi-Fi.
        sweepHttp = OkHttpClient.Builder()
            .connectTimeout(400, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .socketFactory(wifi.socketFactory)
            .build()
    }

    /** Bind the LAN clients to the current Wi-Fi network if it changed —
     *  call before plug traffic. */
    private fun ensureBound(context: Context) {
        val wifi = wifiNetwork(context) ?: return
        bindToWifi(wifi)
    }

    /** Drop the current binding and build fresh LAN clients bound to the
     *  current Wi-Fi network. */
    private fun rebind(context: Context) {
        // Clearing lanNetwork forces bindToWifi to rebuild the clients even when the Wi-Fi network
        // is the same one. Without Wi-Fi, the old clients stay in place.
        lanNetwork = null
        val wifi = wifiNetwork(context) ?: return
        bindToWifi(wifi)
    }

    /** Cheap refresh: re-probe the known devices' setup.xml without the SSDP
     *  search. Without Wi-Fi every known device is marked unreachable. */
    fun refreshKnownOnly(context: Context) {
        synchronized(discoveryLock) {
        ensureLoaded(context)
        val wifi = wifiNetwork(context) ?: run {
            // No Wi-Fi yet — mark known devices unreachable, don't redo discovery.
            for (d in devices.values) d.reachable = false
            persist(context)
            return
        }
        bindToWifi(wifi)
        val found = HashSet<String>()
        for (d in devices.values.toList()) {
            fetchDevice(d.setupUrl)?.let { found.add(it) }
        }
        for (d in devices.values) d.reachable = d.udn in found
        persist(context)
        }
    }

    /** Pending full-census request: the NEXT refresh runs the subnet sweep
     *  (if nothing was found by SSDP or knocking), which can find plugs this
     *  list has never seen. */
    @Volatile private var sweepThisPass = false

    fun armSweepNextRefresh() { sweepThisPass = true }

    /** Full discovery that may also find NEW plugs
     *  (SSDP broadcast → known-list knock → subnet sweep). */
    fun refreshWithSweep(context: Context) {
        sweepThisPass = true
        refresh(context)
    }

    /** SSDP discovery + re-probe of known plugs, bound to the Wi-Fi network,
     *  with an optional subnet census; records a report in [lastScanReport]. */
    override fun refresh(context: Context) {
        synchronized(discoveryLock) {
        ensureLoaded(context)
        val t0 = System.currentTimeMillis()
        // Each stage records an outcome line; the whole report is kept in
        // [lastScanReport] and logged.
        val report = StringBuilder()
        report.appendLine("Torbeto ${BuildConfig.VERSION_NAME}")
        fun finish(): String {
            lastScanReport = report.toString()
            Log.i(TAG, "scan report:\n$lastScanReport")
            return lastScanReport
        }
        val wifi = wifiNetwork(context) ?: run {
            // No Wi-Fi: report it and mark every plug unreachable.
            report.appendLine("Wi-Fi network: NOT FOUND — scan skipped")
            // This early return skips finish(), so the no-Wi-Fi report is stored but not logged.
            lastScanReport = report.toString()
            for (d in devices.values) d.reachable = false
            persist(context)
            return
        }
        bindToWifi(wifi)
        report.appendLine("Wi-Fi network: found · my address: ${myIp(context) ?: "unknown"}")
        val found = HashSet<String>()
        var lock: WifiManager.MulticastLock? = null
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The lock is reference-counted, and the finally block releases it even when
            // ssdpSearch throws.
            lock = wm?.createMulticastLock("torbeto-ssdp")?.apply { setReferenceCounted(true); acquire() }
            try {
                val locations = ssdpSearch()
                Log.i(TAG, "SSDP found ${locations.size} candidate location(s)")
                report.appendLine("broadcast (SSDP): ${locations.size} replies")
                for (loc in locations) fetchDevice(loc)?.let { found.add(it) }
            } catch (e: Exception) {
                report.appendLine("broadcast (SSDP): ERROR ${e.message}")
            }
        } finally {
            runCatching { lock?.release() }
        }
        // Step-2 KNOCK: probe each remembered plug's setup.xml directly over
        // TCP, in case the multicast search missed it.
        for (d in devices.values.toList()) {
            // Plugs already reached by SSDP are not knocked again, so each one is fetched at most
            // once per pass.
            if (d.udn in found) continue
            val got = fetchDevice(d.setupUrl)
            report.appendLine("knock ${d.setupUrl}: ${
                if (got != null) "OK (${d.friendlyName})" else probeError(d.setupUrl, http)
            }")
            if (got != null) found.add(got)
        }
        if (devices.isEmpty()) report.appendLine("knock: no remembered plugs to try")
        // Step 3: subnet census, every host address × the Wemo ports. Runs
        // only when armed and nothing was found so far; each attempt is
        // capped at 25 s.
        val sweep = sweepThisPass
        // The armed flag is consumed on every refresh, whether or not the census actually runs.
        sweepThisPass = false
        // The census runs only when it was armed and neither SSDP nor the knock reached any plug.
        val skipSweep = found.isNotEmpty() || !sweep
        if (skipSweep) {
            report.appendLine(
                if (found.isNotEmpty()) "census: skipped (plugs already found)"
                else "census: skipped (auto-scan — hit Scan to do a full network sweep)"
            )
        } else {
            // First attempt: census on the Wi-Fi-bound client. If that finds
            // nothing, retry on the default-network client; if that one
            // finds plugs, use the default network for plug traffic from now on.
            var hits = subnetSweep(context, sweepHttp, report, "census (Wi-Fi-bound)")
            // hitHttp is captured before any swap, so hits from the Wi-Fi-bound census are fetched
            // on the bound client.
            var hitHttp = http
            if (hits.isEmpty()) {
                hits = subnetSweep(context, defaultSweepHttp, report, "census (default network)")
                if (hits.isNotEmpty()) {
                    report.appendLine("→ Wi-Fi binding broken on this phone; using default network for plug traffic")
                    hitHttp = defaultLanHttp
                    // This swaps the shared client for every later SOAP call. It stays until
                    // bindToWifi sees a different network, or until rebind clears lanNetwork; a
                    // bind to the same network returns early and keeps the default client.
                    http = defaultLanHttp   // toggles will use it too
                }
            }
            for (loc in hits) fetchDevice(loc, hitHttp)?.let { found.add(it) }
        }
        // Any device not reached in this pass is marked unreachable, including devices seeded but
        // never probed.
        for (d in devices.values) d.reachable = d.udn in found
        persist(context)
        report.appendLine(
            "result: ${found.size} plug(s) reachable · " +
                "${System.currentTimeMillis() - t0} ms"
        )
        finish()
        }
    }

    /** This phone's IPv4 on the Wi-Fi network, for the scan report. */
    private fun myIp(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return cm.getLinkProperties(lanNetwork ?: return null)?.linkAddresses
            ?.firstOrNull { it.address is java.net.Inet4Address }?.address?.hostAddress
    }

    /** Describe how a probe of [url] ends: the HTTP status code, or the
     *  failure's class and message. */
    private fun probeError(url: String, client: OkHttpClient): String = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { "HTTP ${it.code}" }
    }.getOrElse { "FAILED: ${it.javaClass.simpleName} ${it.message}" }

    private fun ssdpSearch(): Set<String> {
        val found = LinkedHashSet<String>()
        val group = InetAddress.getByName(ssdpGroup)
        DatagramSocket().use { socket ->
            runCatching { lanNetwork?.bindSocket(socket) }
            socket.reuseAddress = true
            // Each receive waits at most 900 ms, so the loop checks the 2.5 s window again even
            // when no replies arrive.
            socket.soTimeout = 900
            for (st in SEARCH_TARGETS) {
                val msearch =
                    "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: $ssdpGroup:$SSDP_PORT\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 1\r\n" +
                        "ST: $st\r\n\r\n"
                val bytes = msearch.toByteArray()
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress(group, SSDP_PORT))) }
            }
            // Keep collecting replies for a fixed window, not just the first packet.
            val buf = ByteArray(2048)
            val end = System.currentTimeMillis() + 2500L
            while (System.currentTimeMillis() < end) {
                val pkt = DatagramPacket(buf, buf.size)
                // A timeout or error just goes round again; the loop ends only when the window
                // closes.
                try { socket.receive(pkt) } catch (_: Exception) { continue }
                val resp = String(pkt.data, 0, pkt.length)
                locationHeader(resp)?.let { loc ->
                    if (loc.contains("belkin", true) || loc.contains("setup.xml", true)) found.add(loc)
                }
            }
        }
        return found
    }

    /** Every other host address (.1–.254) in the /24 of the phone's IPv4
     *  address on the Wi-Fi network. */
    private fun subnetHosts(context: Context): List<String> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return emptyList()
        val lp = cm.getLinkProperties(lanNetwork ?: return emptyList()) ?: return emptyList()
        val me = lp.linkAddresses.firstOrNull { it.address is java.net.Inet4Address }
            ?.address?.hostAddress ?: return emptyList()
        val prefix = me.substringBeforeLast(".", "").ifBlank { return emptyList() }
        // This assumes a /24 subnet whatever the real prefix length is, and it skips the phone's
        // own address.
        return (1..254).map { "$prefix.$it" }.filter { it != me }
    }

    /**
     * Probe every subnet host on each Wemo port with short timeouts and
     * record the counts, timing and first unusual error into [diag].
     */
    private fun subnetSweep(context: Context, client: OkHttpClient, diag: StringBuilder, label: String): List<String> {
        val hosts = subnetHosts(context)
        if (hosts.isEmpty()) {
            diag.appendLine("$label: SKIPPED — couldn't work out the subnet")
            return emptyList()
        }
        Log.i(TAG, "$label: ${hosts.size} addresses × ${SWEEP_PORTS.size} ports")
        return sweepHosts(hosts, SWEEP_PORTS.toList(), client, diag, label)
    }

    /** Knock `setup.xml` on every host × port on a pool of 4 threads and
     *  return the URLs that answered with a Belkin description. */
    private fun sweepHosts(
        hosts: List<String>,
        ports: List<Int>,
        client: OkHttpClient,
        diag: StringBuilder,
        label: String,
    ): List<String> {
        val hits = java.util.concurrent.ConcurrentLinkedQueue<String>()
        // Only the first error that isn't a timeout, refusal or unreachable
        // host is kept; those are expected for empty addresses.
        val firstAnomaly = java.util.concurrent.atomic.AtomicReference<String?>()
        val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
        val tasks = ArrayList<java.util.concurrent.Callable<Unit>>()
        val t0 = System.currentTimeMillis()
        try {
            for (h in hosts) for (port in ports) {
                tasks.add(java.util.concurrent.Callable<Unit> {
                    val url = "http://$h:$port/setup.xml"
                    runCatching {
                        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                            if (resp.isSuccessful && resp.body?.string()?.contains("Belkin", true) == true) {
                                hits.add(url)
                            }
                        }
                    }.onFailure { e ->
                        val msg = "${e.javaClass.simpleName} ${e.message}"
                        // Timeouts, refusals and unreachable hosts are expected for addresses with
                        // no device behind them, so they are not recorded as anomalies.
                        val quiet = msg.contains("timeout", true) || msg.contains("ECONNREFUSED", true) ||
                            msg.contains("Failed to connect", true) || msg.contains("EHOSTUNREACH", true)
                        if (!quiet) firstAnomaly.compareAndSet(null, "$url → $msg")
                    }
                })
            }
            // Cap the sweep's wall time: invokeAll cancels whatever isn't
            // done at the deadline.
            pool.invokeAll(tasks, 25, TimeUnit.SECONDS)
        } finally {
            // shutdownNow interrupts any task that is still running, so no probe outlives this
            // call.
            pool.shutdownNow()
        }
        val secs = String.format("%.1f", (System.currentTimeMillis() - t0) / 1000.0)
        // The report keeps only the first unusual error of the whole sweep, not one per host or
        // port.
        diag.appendLine("$label: ${hosts.size} addresses → ${hits.size} answered (${secs}s)")
        firstAnomaly.get()?.let { diag.appendLine("$label first unusual error: $it") }
        Log.i(TAG, "$label found ${hits.size} Wemo(s)")
        return hits.toList()
    }

    private fun locationHeader(response: String): String? {
        val line = response.lineSequence().firstOrNull { it.startsWith("LOCATION:", true) } ?: return null
        val v = line.substring("LOCATION:".length).trim()
        return if (v.startsWith("http", true)) v else null
    }

    /** Fetch + parse setup.xml; build/refresh the stored Wemo, then pull its
     *  LIVE state via GetBinaryState when it responds. */
    private fun fetchDevice(location: String, client: OkHttpClient = http): String? {
        val body = runCatching {
            client.newCall(Request.Builder().url(location).build()).execute()
                .use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return null
        if (!body.contains("Belkin", true)) return null
        val udn = tag(body, "UDN") ?: return null
        val friendlyName = tag(body, "friendlyName") ?: "Wemo"
        val deviceType = tag(body, "deviceType") ?: ""
        val (ip, port) = hostPort(location) ?: return null
        val prev = devices[udn]
        // The new record starts with the previous on state and becomes reachable; the live query
        // below may then override the state.
        val w = Wemo(udn, friendlyName, mapType(deviceType), ip, port, prev?.on ?: false, reachable = true)

        // Identity comes from setup.xml; the on/off state and the signal
        // strength are read live from the plug, keeping the previous state
        // if it doesn't answer.
        w.on = getBinaryState(w) ?: w.on
        // Unlike on, the signal is not kept from before: if the plug gives no answer, it becomes
        // null.
        w.signal = getSignalStrength(w)
        devices[udn] = w
        Log.i(TAG, "reached ${w.friendlyName} ($udn) at ${w.ip}:${w.port} on=${w.on}")
        return udn
    }

    /** Currently reachable plugs. */
    override fun inventory(): List<Map<String, Any>> = devices.values.filter { it.reachable }.map { it.toMap() }

    /** The plug registry INCLUDING ones currently unreachable. */
    fun known(): List<Map<String, Any>> = devices.values.map { it.toMap() }

    /** Load the persisted registry if it isn't loaded yet. */
    fun load(context: Context) = ensureLoaded(context)

    /** Seed a device whose identity is already known, so it stays
     *  addressable while unreachable. No-ops if already known. */
    fun seedKnown(context: Context, udn: String, name: String, type: String, ip: String, port: Int) {
        if (udn.isBlank() || ip.isBlank()) return
        ensureLoaded(context)
        if (devices[udn] == null) {
            devices[udn] = Wemo(udn, name, type, ip, port, false, reachable = false)
            persist(context)
        }
    }

    private fun Wemo.toMap(): Map<String, Any> = buildMap {
        put("udn", udn)
        put("friendly_name", friendlyName)
        put("device_type", deviceType)
        put("ip", ip)
        put("port", port)
        put("on", on)
        put("reachable", reachable)
        signal?.let { put("signal", it) }
    }

    // ── Persistence ────────────────────────────────────────────────────────

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val raw = prefs(context).getString(KEY_DEVICES, null)
            val arr = raw?.let { runCatching { JSONArray(it) }.getOrNull() }
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries without a udn are dropped, because the udn is the map key.
                    val udn = o.optString("udn"); if (udn.isBlank()) continue
                    devices[udn] = Wemo(
                        udn = udn,
                        friendlyName = o.optString("friendly_name", "Wemo"),
                        deviceType = o.optString("device_type", "switch"),
                        ip = o.optString("ip"),
                        port = o.optInt("port", 80),
                        on = o.optBoolean("on"),
                        reachable = false, // unknown until we probe
                    )
                }
            }
            loaded = true
        }
    }

    private fun persist(context: Context) {
        val arr = JSONArray().apply {
            for (d in devices.values) put(
                JSONObject().put("udn", d.udn)
                    .put("friendly_name", d.friendlyName)
                    .put("device_type", d.deviceType)
                    .put("ip", d.ip).put("port", d.port).put("on", d.on)
            )
        }
        prefs(context).edit().putString(KEY_DEVICES, arr.toString()).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Control (DeviceBackend) ────────────────────────────────────────────

    /** Actuate via SOAP SetBinaryState. Returns the resulting state, or null
     *  if the device didn't accept the call (unreachable / wrong network).
     *  On failure the LAN clients are rebound ONCE and the call retried. */
    override fun setState(context: Context, udn: String, on: Boolean): Boolean? {
        ensureBound(context)
        val d = devices[udn] ?: return null
        val body = "<BinaryState>${if (on) 1 else 0}</BinaryState>"
        var resp = soap(d, "SetBinaryState", body)
        if (resp == null) {
            rebind(context)
            resp = soap(d, "SetBinaryState", body)
        }
        // Only when the retry also fails is the device marked unreachable and the state left
        // unchanged.
        if (resp == null) { d.reachable = false; return null }
        // The local state is set to the requested value without reading it back from the plug.
        d.on = on
        return on
    }

    /** Poll the plug's REAL state via GetBinaryState and return true/false;
     *  null if the device doesn't answer. */
    private fun getBinaryState(d: Wemo): Boolean? {
        val resp = soap(d, "GetBinaryState", "<BinaryState>0</BinaryState>") ?: return null
        return binaryStateOn(resp)
    }

    /** The plug's reported signal strength (GetSignalStrength), clamped to
     *  0–100. Null if the device doesn't answer or reports nothing parseable. */
    private fun getSignalStrength(d: Wemo): Int? {
        val resp = soap(d, "GetSignalStrength", "") ?: return null
        val value = tag(resp, "SignalStrength")?.trim()?.toIntOrNull() ?: return null
        return value.coerceIn(0, 100)
    }

    /** Rename a plug on the device itself (ChangeFriendlyName SOAP) and update
     *  the local registry. Returns true on success; the name is trimmed and
     *  truncated to 30 characters. */
    fun setName(context: Context, udn: String, name: String): Boolean {
        val d = devices[udn] ?: return false
        // The name becomes XML character data inside <FriendlyName>, so
        // &, < and > are escaped. Truncation happens before escaping.
        val plain = name.trim().take(30)
        val clean = plain
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        if (clean.isBlank()) return false
        soap(d, "ChangeFriendlyName", "<FriendlyName>$clean</FriendlyName>") ?: return false
        // The plain name is stored, without the entities, and reachable and on are copied from d
        // as it was when this call started.
        devices[udn] = d.copy(friendlyName = plain)
        persist(context)
        return true
    }

    private fun soap(d: Wemo, action: String, bodyInner: String): String? {
        val envelope =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:$action xmlns:u=\"$SERVICE\">$bodyInner</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(d.controlUrl)
            .addHeader("Content-Type", "text/xml; charset=\"utf-8\"")
            .addHeader("SOAPACTION", "\"$SERVICE#$action\"")
            .post(envelope.toRequestBody())
            .build()
        return runCatching {
            http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.onFailure { Log.w(TAG, "SOAP $action failed for ${d.udn}: ${it.message}") }.getOrNull()
    }

    // ── tiny helpers ───────────────────────────────────────────────────────

    private fun tag(xml: String, name: String): String? {
        // The name is used as a regex unescaped. Only the first match is taken, and tags with
        // attributes or a namespace prefix do not match.
        val m = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml) ?: return null
        return m.groupValues[1].trim()
    }

    /** <BinaryState> is "0"/"1", or "0|…|…" where the first field is the
     *  on/off flag. */
    private fun binaryStateOn(xml: String): Boolean {
        // A missing tag or a non-numeric first field counts as off. For example, "1|0|0" counts as
        // on.
        val raw = tag(xml, "BinaryState")?.substringBefore("|")?.trim() ?: return false
        return (raw.toIntOrNull() ?: 0) != 0
    }

    private fun hostPort(url: String): Pair<String, Int>? {
        val afterScheme = url.substringAfter("://", "")
        val hostPort = afterScheme.substringBefore("/")
        val host = hostPort.substringBefore(":")
        if (host.isBlank()) return null
        // With no port, or a port that doesn't parse, this falls back to 80. IPv6 literal hosts in
        // brackets are not handled.
        val port = hostPort.substringAfter(":", "80").toIntOrNull() ?: 80
        return host to port
    }

    private fun mapType(deviceType: String): String = when {
        deviceType.contains("insight", true) -> "insight"
        deviceType.contains("dimmer", true) -> "dimmer"
        else -> "switch"
    }

}
