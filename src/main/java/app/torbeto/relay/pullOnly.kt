/*
 * Runs a pull-only sync and returns its Boolean unchanged.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun pullOnly(app: Context): Boolean = SyncClient.pullOnlyBlocking(app)
