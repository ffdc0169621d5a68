package net.ralvono.airaudio.app

import kotlinx.coroutines.flow.FlowCollector

internal class ShowMessage(private val controller: AppController) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val error = value
        // Null means no connection problem and shows nothing.
        if (error != null) controller.showConnectionProblem(error)
    }
}
