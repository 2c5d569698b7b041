package app.torbeto.relay

/** One step of a sequence. */
data class SeqStep(
    val id: String,
    val udn: String?,
    val deviceName: String?,
    val action: String,
    val delayMs: Int,
)
