/*
 * Asks WindowsDiagnostics to allow the app through the firewall and returns its result.
 */
package net.ralvono.airaudio.app

import net.ralvono.airaudio.platform.WindowsDiagnostics

internal class SupportCheck {
    suspend fun allowThroughFirewall(): Boolean {
        return WindowsDiagnostics.allowAppThroughFirewall()
    }
}
