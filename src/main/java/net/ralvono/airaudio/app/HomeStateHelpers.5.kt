package net.ralvono.airaudio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun ConfirmButton(onSubmit: (String) -> Unit, password: MutableState<String>) {
    // The state itself is passed rather than its string, so the click reads whatever was typed by
    // that moment. An empty field submits "", which the hint above treats as needing no password.
    TextButton(onClick = { onSubmit(password.value) },
        content = { androidx.compose.material3.Text(stringResource(R.string.action_continue)) })
}

@Composable
private fun CancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel, content = { androidx.compose.material3.Text(stringResource(R.string.action_cancel)) })
}

@Composable
private fun PasswordDialogTitle(speaker: Speaker) {
    Text("Connect to ${speaker.name}")
}

/**
 * Body of the password dialog: a setup hint followed by a password field
 * that submits the entered text on the keyboard's Done action.
 */
@Composable
private fun PasswordDialogContent(onSubmit: (String) -> Unit, focus: FocusRequester, password: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "On the Mac, open System Settings → General → AirDrop & Handoff and turn on AirPlay Receiver, set to \"Anyone on the same network\". If it asks for a password, enter it here; otherwise leave this empty.",
            color = getTextSecondary(),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // singleLine keeps Enter from inserting a newline, so the keyboard offers Done instead.
        // Done submits the same current value as the Continue button. The attached FocusRequester
        // lets the caller move focus into this field.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text(stringResource(R.string.dialog_connect_password_label)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onSubmit(password.value) }),
            singleLine = true,
        )
    }
}
