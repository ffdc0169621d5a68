package net.ralvono.airaudio.app

/**
 * Connects the streamer to the casts of [items] and then applies each speaker's volume.
 * Does nothing when [items] is empty.
 */
internal suspend fun AppController.pushItems(items: List<Speaker>) {
    if (items.isEmpty()) return
    // The non-null assertion throws NullPointerException before anything connects if any speaker
    // lacks a cast.
    streamer.connect(items.map { it.cast!! }, "", "", 0.5f, null)
    for (it in items) {                          // per-speaker volume
        streamer.setDeviceVolume(it.host, volumes.value[it.id] ?: 0.5f)
    }
}
