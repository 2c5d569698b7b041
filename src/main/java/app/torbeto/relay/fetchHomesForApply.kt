/*
 * Lists the homes using config freshly loaded from the context.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun fetchHomesForApply(ctx: Context): List<HomeRef>? =
    HomesClient.list(RelayConfig.load(ctx))
