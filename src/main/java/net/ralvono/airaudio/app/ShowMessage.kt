/*
 * Shows each non-null emitted message as a connection problem and ignores nulls.
 */
package net.ralvono.airaudio.app

import kotlinx.coroutines.flow.FlowCollector

internal class ShowMessage(private val controller: AppController) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) controller.showConnectionProblem(value)
    }
}
