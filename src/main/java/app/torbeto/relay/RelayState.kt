/*
 * Process-wide mutable flows holding relay status text, a running flag and device maps.
 */
package app.torbeto.relay

import kotlinx.coroutines.flow.MutableStateFlow

/** Live relay-service state. */
object RelayState {
    val status = MutableStateFlow("Stopped")
    val running = MutableStateFlow(false)
    val devices = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
}
