/*
 * Runs the same pull on the application context and wraps any exception in a failed Result.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun pullOnlyResult(ctx: Context): Result<Boolean> = runCatching {
    val app = ctx.applicationContext
    SyncClient.pullOnlyBlocking(app)
}
