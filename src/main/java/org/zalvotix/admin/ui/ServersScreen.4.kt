package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach

@Composable fun WelcomeStart(c: Controller, modifier: Modifier = Modifier) = WelcomeAgree(c, modifier) { c.installer.open() }

// Handle on the left of a reorderable card: a tap opens a sheet with Move up / Move down;
// the same moves are offered as custom accessibility actions.
@Composable private fun ReorderHandle(reorder: Reorder) {
    var msheet by remember{mutableStateOf(false)}
    // Each custom action is added only when its move is allowed, so assistive tech never offers an
    // impossible move. -1 moves up and 1 moves down. Returning true reports the action as handled.
    Box(Modifier.width(30.dp).height(48.dp).clip(RoundedCornerShape(12.dp)).semantics{contentDescription="Reorder";customActions=mutableListOf<CustomAccessibilityAction>().apply{if(reorder.canUp)add(CustomAccessibilityAction("Move up"){reorder.onMove(-1);true});if(reorder.canDown)add(CustomAccessibilityAction("Move down"){reorder.onMove(1);true})}}.clickable(role=Role.Button){msheet=true}, Alignment.Center) {
        // The icon's description is null because the enclosing Box already announces "Reorder".
        Icon(LpIcons.grip, null, Modifier.size(22.dp), Lp.faint)
        // Unlike the accessibility actions, both sheet items are always listed, and a blocked move
        // shows as disabled. The sheet shows while msheet is true and is cleared through
        // onDismiss.
        if (msheet) OptionsSheet("Move", null, listOf(
            MenuItem(LpIcons.chevronUp, "Move up", enabled=reorder.canUp) { reorder.onMove(-1) },
            MenuItem(LpIcons.chevronDown, "Move down", enabled=reorder.canDown) { reorder.onMove(1) }
        ), onDismiss = { msheet = false })
    }
}

// Dot color, label and label color for a server's reach state.
fun reachLook(r: Reach): Triple<Color,String,Color> = when (r) {
    Reach.ONLINE          -> Triple(Lp.green, "Online", Lp.green)
    Reach.UNREACHABLE     -> Triple(Lp.red, "Unreachable", Lp.red)
    Reach.WAITING_UNLOCK  -> Triple(Lp.amber, "Waiting for unlock", Lp.amber)
    // CHECKING and UNKNOWN share the faint dot and muted label, so only the text tells them apart.
    Reach.CHECKING        -> Triple(Lp.faint, "Checking…", Lp.muted)
    Reach.UNKNOWN         -> Triple(Lp.faint, "Not checked", Lp.muted)
}

/** Small cyan pill with a loading dot followed by a label. */
@Composable fun LoadingChip(s: String = "Loading…") {
    Row(Modifier.height(chipHeight).chipFill(Lp.cyan).padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        LoadingDot(size = 11.dp)
        Spacer(Modifier.width(6.dp))
        OneLine(s, chipText(12.sp), Lp.cyan, Modifier.chipLift())
    }
}
