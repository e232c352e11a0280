package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

@Composable
private fun ServerSearch(controller: Controller) {
    val shape = Skin.input
    val requester = remember { FocusRequester() }
    // Runs once when the search first appears. Focus is requested only for an empty query, so
    // returning with a query already typed does not raise the keyboard. runCatching absorbs the
    // exception requestFocus throws if the requester is not yet attached.
    LaunchedEffect(Unit) { if (controller.search.isEmpty()) runCatching { requester.requestFocus() } }
    // The end padding is small because the clear button's own box supplies the spacing there.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(Skin.field)
            .border(1.dp, Skin.fieldEdge, shape)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LpIcons.search, null, modifier = Modifier.size(17.dp), tint = Lp.faint,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the field all the remaining width, which keeps the clear button pinned
        // to the end.
        BasicTextField(
            value = controller.search,
            onValueChange = { controller.search = it },
            singleLine = true,
            textStyle = TextStyle(color = Lp.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(Lp.cyan),
            modifier = Modifier
                .weight(1f)
                .focusRequester(requester),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint is drawn beneath inner() and disappears as soon as any character is
                    // typed.
                    if (controller.search.isEmpty()) Text(
                        "Search servers", color = Lp.faint, fontSize = 15.sp, softWrap = false, maxLines = 1,
                    )
                    inner()
                }
            },
        )
        // Clear button, shown only while there is a query.
        if (controller.search.isNotEmpty()) {
            // The 36dp circle is a larger tap target than the 15dp icon. Clearing the query also
            // removes this button.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { controller.search = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    LpIcons.x, "Clear the search", modifier = Modifier.size(15.dp), tint = Lp.muted,
                )
            }
        }
    }
}
