/*
 * Holds fixed composable lambdas that each show one text label. Object properties are initialized
 * once, so every caller reuses the same lambda instances.
 */
package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The contents of AutoSyncDialog's buttons. */
internal object AutoSyncDialogLambdas {
    /**
     * The RowScope receiver matches the content slot of a Material3 button.
     */
    val startLambda: @Composable RowScope.() -> Unit = { Text("Start") }
    val stopLambda: @Composable RowScope.() -> Unit = { Text("Stop") }
    val doneLambda: @Composable RowScope.() -> Unit = { Text("Done") }
    val cancelLambda: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
