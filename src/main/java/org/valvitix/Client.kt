package org.valvitix

// The Phoenix channels client that the relay and home-sync code use is the served
// com.github.dsrees:JavaPhoenixClient; these names bridge to it.
typealias Socket = org.phoenixframework.Socket
typealias Channel = org.phoenixframework.Channel
typealias Message = org.phoenixframework.Message
