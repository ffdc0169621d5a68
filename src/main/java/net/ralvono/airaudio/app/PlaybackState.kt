package net.ralvono.airaudio.app

/** The audio-casting state. */
enum class PlaybackState { IDLE, SELECTED, CONNECTING, PLAYING }
