package app.torbeto.relay

import android.content.Context
import android.net.Uri

/** Persisted relay settings. */
data class RelayConfig(
    val serverHost: String,
    val relayId: String,
    val demoMode: Boolean = false,
    val networkMode: NetworkMode = NetworkMode.IOT_SSID,
    /** Bearer token for the relay channel. */
    val token: String = "",
    /** Home we're claimed into. */
    val homeId: String = "",
    /** Home whose alerts come to this phone. Can differ from [homeId]. */
    val primaryHomeId: String = "",
    /** App self-update setting. */
    val autoUpdate: Boolean = true,
    /** Account the phone is claimed into. */
    val email: String = "",
    /** Name this phone was claimed under. */
    val phoneName: String = "",
) {
    // Relay channel socket.
    fun socketUrl(): String = "${wsScheme(serverHost)}://$serverHost/relay/websocket"
    // App channel socket.
    fun appSocketUrl(): String = "${wsScheme(serverHost)}://$serverHost/appsocket/websocket"
    fun httpBase(): String = "${httpScheme(serverHost)}://$serverHost"

    enum class NetworkMode { HOTSPOT_CELLULAR, IOT_SSID, STA_AP }

    companion object {
        private const val PREFS = "torbeto_relay"
        private const val KEY_HOST = "server_host"
        private const val KEY_RELAY_ID = "relay_id"
        private const val KEY_DEMO = "demo_mode"
        private const val KEY_NETWORK_MODE = "network_mode"
        private const val KEY_TOKEN = "token"
        private const val KEY_HOME_ID = "home_id"
        private const val KEY_PRIMARY_HOME_ID = "primary_home_id"
        private const val KEY_AUTO_UPDATE = "auto_update"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE_NAME = "phone_name"

        // Server host the phone talks to by default.
        val DEFAULT_HOST = "server.example"
        // Earlier dev-IP default, migrated to the default host.
        private const val OLD_DEV_HOST = "10.0.0.200:4000"

        // TLS for a non-blank host without a port; a host with a port (or a blank one) uses plain http/ws.
        private fun isSecure(host: String) = host.isNotBlank() && !host.contains(":")
        private fun httpScheme(host: String) = if (isSecure(host)) "https" else "http"
        private fun wsScheme(host: String) = if (isSecure(host)) "wss" else "ws"

        // The default server as a full URL.
        fun defaultServerUrl(): String = "${httpScheme(DEFAULT_HOST)}://$DEFAULT_HOST"

        private fun migrateHost(host: String) = if (host == OLD_DEV_HOST) DEFAULT_HOST else host

        fun load(ctx: Context): RelayConfig {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return RelayConfig(
                serverHost = migrateHost(p.getString(KEY_HOST, DEFAULT_HOST) ?: DEFAULT_HOST),
                relayId = p.getString(KEY_RELAY_ID, "") ?: "",
                demoMode = p.getBoolean(KEY_DEMO, false),
                networkMode = runCatching {
                    NetworkMode.valueOf(p.getString(KEY_NETWORK_MODE, NetworkMode.IOT_SSID.name) ?: NetworkMode.IOT_SSID.name)
                }.getOrDefault(NetworkMode.IOT_SSID),
                token = p.getString(KEY_TOKEN, "") ?: "",
                homeId = p.getString(KEY_HOME_ID, "") ?: "",
                primaryHomeId = p.getString(KEY_PRIMARY_HOME_ID, "") ?: "",
                autoUpdate = p.getBoolean(KEY_AUTO_UPDATE, true),
                email = p.getString(KEY_EMAIL, "") ?: "",
                phoneName = p.getString(KEY_PHONE_NAME, "") ?: "",
            )
        }

        fun save(ctx: Context, cfg: RelayConfig) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HOST, cfg.serverHost)
                .putString(KEY_RELAY_ID, cfg.relayId)
                .putBoolean(KEY_DEMO, cfg.demoMode)
                .putString(KEY_NETWORK_MODE, cfg.networkMode.name)
                .putString(KEY_TOKEN, cfg.token)
                .putString(KEY_HOME_ID, cfg.homeId)
                .putString(KEY_PRIMARY_HOME_ID, cfg.primaryHomeId)
                .putBoolean(KEY_AUTO_UPDATE, cfg.autoUpdate)
                .putString(KEY_EMAIL, cfg.email)
                .putString(KEY_PHONE_NAME, cfg.phoneName)
                .apply()
        }

        /**
         * Parse a `torbeto://` URI with `host` and `relay_id` query parameters into an updated config, or null.
         * A link to another host leaves the account (token, email, homes) behind, as a sign-out does.
         */
        fun fromEnrollUri(raw: String, current: RelayConfig): RelayConfig? {
            if (!raw.trim().startsWith("torbeto://", ignoreCase = true)) return null
            val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
            val host = uri.getQueryParameter("host")?.ifBlank { null } ?: return null
            val relayId = uri.getQueryParameter("relay_id")?.ifBlank { null } ?: return null
            if (!host.equals(current.serverHost, ignoreCase = true)) {
                return current.copy(serverHost = host, relayId = relayId, token = "", email = "", homeId = "", primaryHomeId = "")
            }
            return current.copy(serverHost = host, relayId = relayId)
        }
    }
}
