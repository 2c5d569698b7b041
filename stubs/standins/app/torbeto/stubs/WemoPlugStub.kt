// Stand-in for a Belkin Wemo smart plug on the LAN (a device; plain stand-in, loopback only).
// It serves what the app's WemoDevices and WemoOnboarding talk to: `GET /setup.xml`, the SOAP
// actions on /upnp/control/basicevent1 (GetBinaryState, SetBinaryState, GetSignalStrength,
// ChangeFriendlyName, SetSetupDoneStatus), /upnp/control/WiFiSetup1 (GetApList,
// ConnectHomeNetwork, GetNetworkStatus, CloseSetup) and /upnp/control/metainfo1 (GetMetaInfo),
// and answers SSDP M-SEARCHes on [WemoPlugStub.ssdpHost]:1900 (one responder shared by every
// running plug). Several plugs run at once on their own loopback addresses and/or ports.
package app.torbeto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class WemoPlugStub(
    /** Loopback address the plug listens on (127.0.0.x). */
    val host: String = "127.0.0.2",
    /** HTTP port; 49153 is the Wemo's usual one, 0 takes any free port. */
    private val requestedPort: Int = 49153,
    name: String = "Wemo Plug",
    val udn: String = "uuid:Socket-1_0-STUB${seq.incrementAndGet()}",
    val deviceType: String = "urn:Belkin:device:controllee:1",
    val mac: String = "94103E2B7E3C",
    val serial: String = "221517K0101769",
) {
    /** A Wi-Fi network the plug sees in setup mode, with the password it takes. */
    data class Ap(val ssid: String, val channel: Int, val auth: String, val encryption: String, val password: String)

    /** One ConnectHomeNetwork as it arrived (the password still encrypted). */
    data class Connect(val ssid: String, val auth: String, val password: String, val encrypt: String, val channel: String)

    @Volatile var isOn: Boolean = false
    @Volatile var name: String = name
    @Volatile var signal: Int = 80
    /** Networks listed by GetApList. */
    val aps = CopyOnWriteArrayList(listOf(Ap("HomeWiFi", 6, "WPA2PSK", "AES", "correct-horse")))
    /** Last ConnectHomeNetwork received, null before any. */
    @Volatile var lastConnect: Connect? = null
    /** GetNetworkStatus answer when set; otherwise computed from the last ConnectHomeNetwork
     *  ("1" joined, "2" password refused, "0" nothing asked yet). */
    @Volatile var networkStatus: String? = null
    @Volatile var setupClosed = false
    @Volatile var setupDone = false

    private var joinStatus = "0"
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val setupUrl: String get() = "http://$host:$port/setup.xml"

    fun start(): WemoPlugStub = apply {
        server = HttpServer.create(InetSocketAddress(host, requestedPort), 0).apply {
            createContext("/setup.xml") { ex -> reply(ex, 200, setupXml()) }
            createContext("/upnp/control/") { ex -> soap(ex) }
            start()
        }
        runCatching { register(this) }.onFailure { stop(); throw it }
    }

    fun stop() {
        unregister(this)
        server?.stop(0)
        server = null
    }

    private fun setupXml(): String {
        fun service(type: String, id: String) =
            "<service><serviceType>urn:Belkin:service:$type:1</serviceType>" +
                "<serviceId>urn:Belkin:serviceId:${id}1</serviceId>" +
                "<controlURL>/upnp/control/${id}1</controlURL></service>"
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:Belkin:device-1-0\"><device>" +
            "<deviceType>$deviceType</deviceType><friendlyName>${esc(name)}</friendlyName>" +
            "<manufacturer>Belkin International Inc.</manufacturer><modelName>Socket</modelName>" +
            "<serialNumber>$serial</serialNumber><UDN>$udn</UDN><macAddress>$mac</macAddress>" +
            "<binaryState>${if (isOn) 1 else 0}</binaryState><serviceList>" +
            service("basicevent", "basicevent") + service("WiFiSetup", "WiFiSetup") +
            service("metainfo", "metainfo") + "</serviceList></device></root>"
    }

    private fun soap(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val action = ex.requestHeaders.getFirst("SOAPACTION")?.substringAfter('#')?.trim('"', ' ')
            ?: Regex("<u:(\\w+)").find(body)?.groupValues?.get(1) ?: ""
        val inner = synchronized(this) {
            when (action) {
                "GetBinaryState" -> "<BinaryState>${if (isOn) 1 else 0}</BinaryState>"
                "SetBinaryState" -> {
                    isOn = (tag(body, "BinaryState")?.substringBefore("|")?.toIntOrNull() ?: 0) != 0
                    "<BinaryState>${if (isOn) 1 else 0}</BinaryState>"
                }
                "GetSignalStrength" -> "<SignalStrength>$signal</SignalStrength>"
                "ChangeFriendlyName" -> {
                    tag(body, "FriendlyName")?.let { name = unesc(it) }
                    "<FriendlyName>${esc(name)}</FriendlyName>"
                }
                "SetSetupDoneStatus" -> { setupDone = true; "<PairingStatus>Connected</PairingStatus>" }
                "GetApList" -> "<ApList>Page:1/1/${aps.size}$\n" +
                    aps.joinToString("") { "${it.ssid}|${it.channel}|100|${it.auth}/${it.encryption},\n" } +
                    "</ApList>"
                "ConnectHomeNetwork" -> {
                    val c = Connect(
                        unesc(tag(body, "ssid").orEmpty()), tag(body, "auth").orEmpty(),
                        tag(body, "password").orEmpty(), tag(body, "encrypt").orEmpty(),
                        tag(body, "channel").orEmpty(),
                    )
                    lastConnect = c
                    val ap = aps.firstOrNull { it.ssid == c.ssid }
                    val joined = ap != null &&
                        (ap.encryption == "NONE" || decryptPassword(c.password) == ap.password)
                    joinStatus = if (joined) "1" else "2"
                    "<PairingStatus>Connecting</PairingStatus>"
                }
                "GetNetworkStatus" -> "<NetworkStatus>${networkStatus ?: joinStatus}</NetworkStatus>"
                "CloseSetup" -> { setupClosed = true; "<status>success</status>" }
                "GetMetaInfo" -> "<MetaInfo>$mac|$serial|Plugin Device|WeMo_WW_2.00.11057.PVT-OWRT-SNS|WeMo.Switch.${mac.takeLast(3)}|Socket</MetaInfo>"
                else -> null
            }
        }
        if (inner == null) {
            // This fault has no detail element. A UPnP control fault also carries a UPnPError
            // detail with an errorCode, which is 401 for an unknown action.
            reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>"))
            return
        }
        val svc = ex.requestURI.path.substringAfterLast('/').removeSuffix("1")
        reply(ex, 200, envelope("<u:${action}Response xmlns:u=\"urn:Belkin:service:$svc:1\">$inner</u:${action}Response>"))
    }

    /** The plain password of an encrypted one, undoing WemoOnboarding.encryptPassword (method 1,
     *  with the two lengths appended) with this plug's MAC and serial; null if it doesn't decrypt. */
    fun decryptPassword(sent: String): String? = runCatching {
        val keydata = mac.substring(0, 6) + serial + mac.substring(6, 12)
        val key = MessageDigest.getInstance("MD5").digest((keydata + keydata.substring(0, 8)).toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(keydata.substring(0, 16).toByteArray()))
        String(cipher.doFinal(Base64.getDecoder().decode(sent.dropLast(4))), Charsets.UTF_8)
    }.getOrNull()

    private fun envelope(body: String) =
        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The SSDP answer to a search for [st], or null when this plug doesn't match it. */
    private fun ssdpAnswer(st: String): String? {
        if (st != "ssdp:all" && st != "upnp:rootdevice" && st != deviceType && st != udn) return null
        // The stub sends one answer per search, using the device type as ST for ssdp:all, and
        // ignores searches for service types. A UPnP device answers ssdp:all with separate
        // responses for its root device, its UDN, its device type and each of its services, and
        // also answers a search for any one of its service types.
        val answerSt = if (st == "ssdp:all") deviceType else st
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=86400\r\nEXT:\r\n" +
            "LOCATION: $setupUrl\r\nSERVER: Unspecified, UPnP/1.0, Unspecified\r\n" +
            "ST: $answerSt\r\nUSN: $udn::$answerSt\r\nX-User-Agent: redsonic\r\n\r\n"
    }

    companion object {
        private val seq = AtomicInteger()

        /** Where the shared SSDP responder listens (the app's SSDP group setting points here). */
        @Volatile var ssdpHost: String = "127.0.0.1"
        const val SSDP_PORT = 1900

        private val running = CopyOnWriteArrayList<WemoPlugStub>()
        private var ssdp: DatagramSocket? = null

        @Synchronized private fun register(plug: WemoPlugStub) {
            if (ssdp == null) {
                val socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(ssdpHost, SSDP_PORT))
                }
                ssdp = socket
                Thread({ serveSsdp(socket) }, "wemo-plug-ssdp").apply { isDaemon = true }.start()
            }
            running.add(plug)
        }

        @Synchronized private fun unregister(plug: WemoPlugStub) {
            running.remove(plug)
            if (running.isEmpty()) { ssdp?.close(); ssdp = null }
        }

        private fun serveSsdp(socket: DatagramSocket) {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                try { socket.receive(pkt) } catch (_: Exception) { return }
                val msg = String(pkt.data, 0, pkt.length)
                if (!msg.startsWith("M-SEARCH", ignoreCase = true)) continue
                val st = msg.lineSequence().firstOrNull { it.startsWith("ST:", true) }
                    ?.substringAfter(':')?.trim() ?: continue
                // Answers go out at once and the MX header is ignored. UPnP devices delay each
                // answer by a random time of up to MX seconds.
                for (plug in running) {
                    val answer = plug.ssdpAnswer(st)?.toByteArray() ?: continue
                    runCatching { socket.send(DatagramPacket(answer, answer.size, pkt.socketAddress)) }
                }
            }
        }

        private fun tag(xml: String, name: String): String? =
            Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    }
}
