/*
 * Starts a stream on every device concurrently at the same volume and returns each start's result
 * in device order.
 */
package app.airplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class StartAllStreams(
    private val devices: List<CastDevice>,
    private val controller: CastStreamingController,
    private val volume: Float,
) {
    suspend fun run(scope: CoroutineScope): List<Boolean> =
        devices.map {
            scope.async { controller.startStream(it, volume) }
        }.awaitAll()
}
