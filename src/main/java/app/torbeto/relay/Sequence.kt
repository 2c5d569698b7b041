/*
 * Holds a named, ordered list of steps, with flags for looping and running.
 */
package app.torbeto.relay

data class Sequence(
    val id: String,
    val name: String,
    val loop: Boolean,
    val running: Boolean,
    val steps: List<SeqStep>,
)
