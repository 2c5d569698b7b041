/*
 * Makes the same listing call as the apply and load variants.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun fetchHomesForDelete(ctx: Context): List<HomeRef>? =
    HomesClient.list(RelayConfig.load(ctx))
