package org.valvitix

/**
 * Ties one event name to its callback; ref tells apart bindings for the same event.
 */
data class Binding(
    val event: String,
    val ref: Int,
    val callback: (Message) -> Unit,
)
