package app.torbeto.relay

/**
 * One member of a home's roster. [role] is `admin`, `user` or `restricted` ([deviceUdns] are then
 * the plugs they may use); [active] once they signed in (else invited); [expired] once [expiresAt]
 * (ISO-8601 UTC, null = never) has passed.
 */
data class Member(
    val id: String,
    val email: String,
    val role: String,
    val active: Boolean,
    val expired: Boolean,
    val expiresAt: String?,
    val deviceUdns: List<String>,
)
