package app.torbeto.relay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/** Battery-optimization exemption helper: checks the exemption and asks the user to grant it. */
object BatteryExemption {

    /** True if the app is already exempt (or no PowerManager is available). */
    fun isExempt(context: Context): Boolean {
        // Without a PowerManager the app is treated as exempt, so no request is offered.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Ask Android to exempt us. Opens the system "allow unrestricted battery" dialog. Fails quietly —
     * it's best-effort.
     */
    fun request(context: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The direct dialog is used only if something resolves it and startActivity does not
        // throw; otherwise the settings list is tried.
        if (direct.resolveActivity(context.packageManager) != null && runCatching { context.startActivity(direct) }.isSuccess) return
        // Fallback: the generic battery-optimizations list, for the user to pick us manually.
        runCatching {
            // Any failure here is ignored; the caller gets no result either way.
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
