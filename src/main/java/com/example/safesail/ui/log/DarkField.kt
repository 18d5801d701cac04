/*
 * Gives the app's forms one stateless text field. The caller holds the text: value is shown as
 * given and every edit goes out through onValueChange, so nothing changes on screen until the
 * caller writes the new value back. It stays single-line unless the caller passes singleLine =
 * false, and the log notes and map dialogs use it this way.
 */
package com.example.safesail.ui.log

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.safesail.ui.theme.SafeSailGray
import com.example.safesail.ui.theme.SafeSailWhite

/** Full-width text field on a translucent dark fill, with no underline. */
@Composable
fun DarkField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    // The fill is the same 8% white whether focused or not, and both indicator colours are
    // transparent, so focus shows only through the white cursor; the gray placeholder appears only
    // while value is empty.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = SafeSailGray) },
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = SafeSailWhite,
            unfocusedTextColor = SafeSailWhite,
            focusedContainerColor = Color.White.copy(alpha = 0.08f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.08f),
            cursorColor = SafeSailWhite,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
