package app.torbeto.relay

/** Either the loaded sequences or an error message. */
sealed class SeqResult {
    /**
     * An empty list is still Ok, distinct from Err.
     */
    data class Ok(val sequences: List<Sequence>) : SeqResult()

    data class Err(val message: String) : SeqResult()
}
