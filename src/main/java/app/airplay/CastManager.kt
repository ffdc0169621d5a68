/*
 * Declares control of a group of cast devices. Callers can connect a list of targets, add or
 * remove single devices by name, disconnect, and set volume for the group or per device. Status
 * text and the set of device names are exposed as state flows.
 */
package app.airplay

import kotlinx.coroutines.flow.StateFlow

interface CastManager {
    val status: StateFlow<String?>
    val state: Int
    val devices: StateFlow<Set<String>>

    suspend fun connect(
        targets: List<CastDevice>,
        appId: String,
        sessionId: String,
        volume: Float,
        onReady: (suspend () -> Unit)? = null,
    )
    suspend fun addDevice(
        device: CastDevice,
        appId: String,
        sessionId: String,
        volume: Float,
        onReady: (suspend () -> Unit)? = null,
    )
    suspend fun removeDevice(name: String)
    suspend fun disconnect()
    fun setVolume(volume: Float)
    fun setDeviceVolume(name: String, volume: Float)
    fun isConnected(name: String): Boolean
    fun hasDevice(name: String): Boolean
}
