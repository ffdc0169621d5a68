/*
 * Builds the desktop app's one window and tray icon around a single AppController. The
 * controller's streaming flow sets the tray tooltip, whether a stop item shows, and what closing
 * the window does. The shared windowOpen state lets the tray reopen a hidden window. Both quit
 * paths call controller.shutdown() before exitApplication().
 */
package net.ralvono.airaudio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension

internal object MainWindowContent {
    val windowContent: @Composable ApplicationScope.() -> Unit = { applicationContent() }

    @Composable
    private fun ApplicationScope.applicationContent() {
        val coroutineScope = rememberCoroutineScope()
        // remember keeps one controller across recompositions. It is tied to this composition's
        // coroutine scope, which is cancelled when applicationContent leaves composition.
        val controller = remember { AppController(coroutineScope) }
        val streaming by controller.streaming.collectAsState()
        // Starts true so the window shows at launch. Only the close handler sets it false, and the
        // tray items set it back.
        val windowOpen = remember { mutableStateOf(true) }
        val trayState = rememberTrayState()

        Tray(
            icon = painterResource("tray-icon.png"),
            state = trayState,
            tooltip = if (streaming) "AirAudio — streaming" else "AirAudio",
            // The tray action brings the window back; streaming stays with the controller.
            onAction = { windowOpen.value = true },
        ) {
            Item("Open AirAudio", onClick = { windowOpen.value = true })
            // Shown only while streaming. The menu recomposes whenever the collected streaming
            // value changes.
            if (streaming) Item("Stop streaming", onClick = { controller.stop() })
            Separator()
            Item("Quit", onClick = {
                controller.shutdown()
                exitApplication()
            })
        }

        Window(
            onCloseRequest = {
                if (streaming) {
                    // In the tray: closing hides, keeps streaming, and tells them where it is.
                    windowOpen.value = false
                    trayState.sendNotification(
                        Notification(
                            title = "AirAudio is still streaming",
                            message = "It keeps playing from the icon by the clock. Right-click it to stop or quit.",
                        )
                    )
                } else {
                    // Not streaming, so closing ends the app, with shutdown first as in the tray's
                    // Quit item.
                    controller.shutdown()
                    exitApplication()
                }
            },
            visible = windowOpen.value,
            title = "AirAudio",
            icon = painterResource("app-icon.png"),
            state = rememberWindowState(size = DpSize(460.dp, 780.dp)),
        ) {
            // Runs whenever the window content recomposes. The window can't be shrunk below 380 by
            // 520 pixels, though its starting size is 460 by 780 dp.
            window.minimumSize = Dimension(380, 520)
            AirAudioTheme {
                HomeScreen(controller)
            }
        }
    }
}
