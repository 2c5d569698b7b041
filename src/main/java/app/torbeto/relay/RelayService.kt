/*
 * Keeps one PhoenixRelayClient connected inside a foreground service and mirrors RelayState.status
 * into the service's ongoing notification. onCreate creates the notification channel and starts a
 * collector that re-posts the notification on every status change. onStartCommand first goes
 * foreground, then either stops when the saved config lacks a server host or relay id, or connects
 * the client and starts a single ping loop. The client and the pinger are made once per service
 * instance and reused by later starts. onDestroy cancels the scope, which ends both the collector
 * and the pinger, then disconnects and marks RelayState stopped.
 */
package app.torbeto.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps this phone relaying: runs [PhoenixRelayClient] with the saved
 * [RelayConfig], pings the channel every [PING_INTERVAL_MS] (reconnecting when the link is gone)
 * and shows the relay status in its notification.
 */
class RelayService : Service() {

    /**
     * SupervisorJob keeps a failure in the collector or the pinger from cancelling the other;
     * cancelling the scope ends both.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var client: PhoenixRelayClient? = null
    private var pinger: Job? = null

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first notification is posted on Android 8 and later,
        // and onCreate runs before onStartCommand's startForeground.
        createChannel()
        // The notification follows the relay status while the service runs.
        scope.launch {
            RelayState.status.collect { status ->
                runCatching { notificationManager().notify(NOTIFICATION_ID, notification(status)) }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground-service start must reach startForeground, even when it then stops.
        goForeground()
        val cfg = RelayConfig.load(this)
        // Without a host or relay id there is nothing to connect to, and START_NOT_STICKY keeps
        // the system from restarting the service.
        if (cfg.serverHost.isBlank() || cfg.relayId.isBlank()) {
            RelayState.status.value = "Stopped"
            stopSelf()
            return START_NOT_STICKY
        }
        RelayState.running.value = true
        // Repeated starts reuse the same client, so only connect decides whether the link changes.
        val relay = client ?: PhoenixRelayClient(applicationContext).also { client = it }
        // Idempotent for the same relay id; a changed id reconnects.
        relay.connect(cfg)
        // A later start leaves the running loop alone rather than starting a second one.
        if (pinger == null) {
            pinger = scope.launch(Dispatchers.IO) {
                while (isActive) {
                    delay(PING_INTERVAL_MS)
                    // The config is reloaded on every round, so settings saved after the start
                    // reach the next ping.
                    relay.pingOrReconnect(RelayConfig.load(this@RelayService))
                }
            }
        }
        // The intent is not used, so a sticky restart with a null intent takes the same path from
        // the saved config.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling first ends the ping loop, so it cannot start another reconnect round once the
        // client is dropped.
        scope.cancel()
        pinger = null
        runCatching { client?.disconnect() }
        client = null
        RelayState.running.value = false
        RelayState.status.value = "Stopped"
        super.onDestroy()
    }

    private fun goForeground() {
        val n = notification(RelayState.status.value)
        // The three-argument startForeground with a service type exists from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun notificationManager() =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        notificationManager().createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.relay_label), NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(status: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_heartbeat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()

    companion object {
        private const val CHANNEL_ID = "relay"
        private const val NOTIFICATION_ID = 1
        // The first ping comes one interval (30 s) after the loop starts, because the delay runs
        // before each ping.
        private const val PING_INTERVAL_MS = 30_000L
    }
}
