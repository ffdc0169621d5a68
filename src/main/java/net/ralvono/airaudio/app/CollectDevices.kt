package net.ralvono.airaudio.app

import kotlinx.coroutines.flow.FlowCollector

internal class CollectDevices(private val controller: AppController) : FlowCollector<List<Speaker>> {
    override suspend fun emit(value: List<Speaker>) {
        // Skips auto-selection while the app is launching or streaming, so the selection never
        // changes under an active stream.
        if (controller.connecting.value || controller.streaming.value) return
        val settings = controller.getSettings()
        val toSelect = value
            .filter { settings.lastUsed().contains(it.key) && it.unsupportedReason == null }
            // Macs are only picked up when the store still holds an entry for their key.
            .filter { it.kind != SpeakerKind.MAC || settings[it.key] != null }
        // Only adds ids; previously selected ids are kept and nothing is deselected here.
        if (toSelect.isNotEmpty()) {
            val selected = controller.selectedIds
            selected.value = selected.value + toSelect.map { it.id }
        }
    }
}
