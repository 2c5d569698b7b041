package app.torbeto.relay

// MODELS
data class HomeRef(val id: String, val name: String, val role: String)
