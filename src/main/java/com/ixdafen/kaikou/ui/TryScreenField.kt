/*
 * Draws a one-line text input whose contents live in a caller-owned MutableState, so the caller
 * can read or reset the text while each keystroke is written straight back to that state. The
 * caller also supplies the text and border colours, plus a FocusRequester it can use to move focus
 * into the field; the send flag changes only which action key the soft keyboard shows.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Single-line bordered input row; the IME action is `Send` when [send] is set. */
@Composable
internal fun TryScreenField(
    fg: Color,
    send: Boolean,
    focus: FocusRequester,
    line: Color,
    text: MutableState<TextFieldValue>,
) {
    // The change lambda is remembered per state object, so recompositions reuse it unless a
    // different MutableState is passed. It stores the whole TextFieldValue, keeping selection and
    // composition along with the text. The height is fixed at 40dp, so the 17sp single line has to
    // fit inside it.
    BasicTextField(
        value = text.value,
        onValueChange = remember(text) { { it: TextFieldValue -> text.value = it } },
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .focusRequester(focus)
            .border(1.dp, line, RoundedCornerShape(8.dp)),
        textStyle = TextStyle(color = fg, fontSize = 17.sp),
        keyboardOptions = KeyboardOptions(imeAction = if (send) ImeAction.Send else ImeAction.Default),
        singleLine = true,
        cursorBrush = SolidColor(Color(0xFF007AFF)),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The decoration box has to call innerTextField for the editable text to be drawn.
                // Here the text sits 10dp in from each side edge and is vertically centred at the
                // start of the bordered area.
                innerTextField()
            }
        },
    )
}
