package app.torbeto.relay

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Signals that synced state has changed; collectors refresh on each emission.
 */
object SyncEvents {
    /**
     * With no replay and four spare slots, tryEmit drops signals once the buffer is full and a
     * collector lags.
     */
    private val _changed = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 4,
    )
    val changed: SharedFlow<Unit> = _changed.asSharedFlow()

    fun notifyChanged() {
        _changed.tryEmit(Unit)
    }
}
