/*
 * Shared Compose controls for the settings rows: a single-line outlined text field in the app's
 * white and gray palette, plus a filled green button and an outlined button with the same 14 dp
 * corners, both drawing their label through one bold single-line text so they match side by side.
 */
package com.example.safesail.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

/**
 * Holds no state: the caller owns the text and must write each change back through onValueChange,
 * or typing shows nothing.
 */
@Composable
internal fun SettingsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // keyboardType only picks the soft keyboard layout, such as a phone pad; it does not filter
    // what may be entered.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = SafeSailGray) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = SafeSailWhite,
            unfocusedTextColor = SafeSailWhite,
            cursorColor = SafeSailWhite,
            focusedBorderColor = SafeSailWhite,
            unfocusedBorderColor = SafeSailGray,
        ),
    )
}

@Composable
internal fun GreenButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The modifier is passed through so a row can give each button an equal weight.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.Black),
    ) { ButtonLabel(text) }
}

@Composable
internal fun ClearButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp)) {
        ButtonLabel(text)
    }
}

@Composable
internal fun ButtonLabel(text: String) {
    // One line keeps paired buttons the same height; a label too long for its width is cut off
    // rather than wrapped.
    Text(text, fontWeight = FontWeight.Bold, maxLines = 1)
}
