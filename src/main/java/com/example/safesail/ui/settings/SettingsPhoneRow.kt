/*
 * Edits and stores the emergency phone number. A phone-keyboard text field writes every keystroke
 * into the shared tempPhone state, and nothing reaches prefs until Save or Clear is pressed. The
 * two buttons sit side by side with equal weight.
 */
package com.example.safesail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.safesail.data.prefs.AppPreferences
import com.example.safesail.i18n.AppStrings

internal class SettingsPhoneRow(
    private val t: AppStrings,
    private val tempPhone: MutableState<String>,
    private val prefs: AppPreferences,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val onPhoneChange = remember {
            { it: String -> tempPhone.value = it }
        }
        SettingsTextField(tempPhone.value, onPhoneChange, t["phone_placeholder"], KeyboardType.Phone)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Keyed on prefs only, because tempPhone is read when the button is clicked, so the
            // lambda always saves the latest text.
            val onSave = remember(prefs) {
                {
                    // Whitespace is trimmed only in the stored value, so " 555 " is saved as "555"
                    // while the field still shows " 555 ".
                    prefs.emergencyPhone = tempPhone.value.trim()
                }
            }
            GreenButton(t.save, Modifier.weight(1f), onSave)
            val onClear = remember(prefs) {
                {
                    // Clear empties both the on-screen text and the stored number.
                    tempPhone.value = ""
                    prefs.emergencyPhone = ""
                }
            }
            ClearButton(t.clear, Modifier.weight(1f), onClear)
        }
    }
}
