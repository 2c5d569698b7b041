package app.torbeto.relay
