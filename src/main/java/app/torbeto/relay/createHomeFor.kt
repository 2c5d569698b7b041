/*
 * Creates a named home using the stored config and this device's identity; addHome treats null as
 * failure.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun createHomeFor(ctx: Context, name: String): HomesClient.Located? {
    return HomesClient.createHome(
        RelayConfig.load(ctx),
        name,
        DeviceIdentity.get(ctx)
    )
}
