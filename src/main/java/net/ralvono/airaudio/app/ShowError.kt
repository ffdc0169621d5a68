/*
 * Passes each non-null emitted error to the controller's problem display and ignores nulls.
 */
package net.ralvono.airaudio.app

import kotlinx.coroutines.flow.FlowCollector

internal class ShowError(private val controller: AppController) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) controller.showProblemOf(value)
    }
}
