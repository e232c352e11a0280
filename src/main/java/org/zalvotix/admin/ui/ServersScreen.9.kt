package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerProducts
import org.zalvotix.admin.model.Server

@Composable
fun CountBadge(count: Int, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 9 show as "9+" so the text stays on one line inside the 18dp circle; 12
        // reads "9+".
        Text(
            if (count > 9) "9+" else count.toString(),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            style = centred(11.sp),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** "Update all" in the Servers header. Each machine counts at most once,
 *  never once per product. */
@Composable
fun UpdatesButton(c: Controller) {
    var count = 0
    // Capped at 1 so a machine with three products waiting adds 1, not 3, to the count.
    for (server in c.servers) count += NeedsCount.updatesWaiting(c, server).coerceAtMost(1)
    // With no server waiting, the header shows no button.
    if (count == 0) return
    HeaderBox(
        onClick = { c.updateAll.show() },
        a11yLabel = "Updates, $count waiting",
        icon = { m -> CountBadge(count, Lp.amber, m) },
    ) { UpdateAll() }
}

/** The products on a server, and what hosts it. */
@Composable
fun ProductsSheet(c: Controller, s: Server, close: () -> Unit) {
    val products = ServerProducts.productsOf(c, s)
    val hosted = hostedBy(c, s)
    LpSheet(
        title = s.name,
        subtitle = "What runs on it, and where it lives",
        onClose = close,
        leading = { ServerIcon(s, size = 36.dp, c = c) },
    ) {
        if (hosted != null) EntryBox(isFirst = true) { hostedProductEntry(hosted) }
        // When a host is shown it takes the first slot, so a product is first only when nothing
        // hosts the server.
        products.forEachIndexed { i, info ->
            EntryBox(isFirst = i == 0 && hosted == null) { productEntry(info, close, c, s) }
        }
        // Shown only when there are neither products nor a host.
        if (products.isEmpty() && hosted == null) {
            Fact("Nothing is known to run here yet.", LpIcons.infoCircle)
        }
    }
}
