/*
 * Declares an empty class with no members, state or behavior.
 */
package app.torbeto.relay

class WemoDevicesExternalSyntheticBackportWithForwarding0
