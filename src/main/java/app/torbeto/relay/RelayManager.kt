/*
 * Decides claim status from the saved relay id and starts the foreground relay service only when
 * the phone is claimed.
 */
package app.torbeto.relay

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/** Claim state and starting the relay service. */
object RelayManager {
    fun isClaimed(context: Context): Boolean = RelayConfig.load(context).relayId.isNotBlank()

    fun ensureRunning(context: Context) {
        if (!isClaimed(context)) return
        // Any exception from starting the service is swallowed.
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, RelayService::class.java))
        }
    }
}
