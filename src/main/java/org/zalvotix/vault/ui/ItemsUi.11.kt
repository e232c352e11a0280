package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.vault.core.Generator

/** Password generator panel: characters or words mode; the result is rebuilt when an option
 * changes or when a new one is asked for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PasswordMaker(use: (String) -> Unit, close: () -> Unit, copy: (String) -> Unit) {
    // Options live only in this composition; `remember` without saveable state means they reset to
    // these defaults when the panel leaves composition.
    val words = remember{ mutableStateOf(false) }
    val length = remember{ mutableStateOf(20f) }
    val count = remember{ mutableStateOf(5f) }
    val upper = remember{ mutableStateOf(true) }
    val lower = remember{ mutableStateOf(true) }
    val digits = remember{ mutableStateOf(true) }
    val symbols = remember{ mutableStateOf(false) }
    val capitals = remember{ mutableStateOf(false) }
    val number = remember{ mutableStateOf(false) }
    val menu = remember{ mutableStateOf(false) }
    // Counter whose only job is to change the key below, so a fresh result is drawn with unchanged
    // options.
    val again = remember{ mutableStateOf(0) }
    // Keys use the integer slider values, so dragging within one whole number (20.1 to 20.9) keeps
    // the same password instead of redrawing on every drag event.
    val made = remember(words.value, length.value.toInt(), count.value.toInt(), upper.value, lower.value, digits.value, symbols.value, capitals.value, number.value, again.value){
        // Switching mode keeps the other mode's options, so switching back restores them.
        if (words.value) Generator.words(count.value.toInt(), "-", capitals.value, number.value)
        else Generator.characters(length.value.toInt(), upper.value, lower.value, digits.value, symbols.value)
    }
    EntryBox{
        Column(verticalArrangement=Arrangement.spacedBy(Spacing.rowGap)){
            Text("Make a password", color=Lp.strong, fontWeight=FontWeight.SemiBold)
            // Mode picker: characters or words.
            EntryBox(false, Modifier.clickable{ menu.value=true }, false){
                Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(8.dp)){
                    Text(if (words.value) "Words" else "Characters", color=Lp.strong, modifier=Modifier.weight(1f))
                    Icon(LpIcons.chevron, null, tint=Lp.faint, modifier=Modifier.size(16.dp))
                }
                EntryMenu(open=menu.value, onDismiss={ menu.value=false }){
                    EntryMenuItem(current=!words.value, onClick={ words.value=false; menu.value=false }){ Text("Characters") }
                    EntryMenuItem(current=words.value, onClick={ words.value=true; menu.value=false }){ Text("Words") }
                }
            }
            // Read-only display; the trailing button bumps the counter, which regenerates the
            // value.
            LpField("", made, onChange={}, editable=false, icon=LpIcons.key, trailing={ IconButton({ again.value++ }){ Icon(LpIcons.eye, null, tint=Lp.cyan, modifier=Modifier.size(18.dp)) } })
            if (!words.value){
                Text("Length ${length.value.toInt()}", color=Lp.faint, style=MaterialTheme.typography.bodySmall)
                // No steps, so the value is fractional; the label and generator both truncate it,
                // e.g. 20.7 gives 20.
                Slider(length.value, { length.value=it }, valueRange=8f..64f, colors=SliderDefaults.colors(thumbColor=Lp.cyan, activeTrackColor=Lp.cyan))
                FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Toggle("A–Z", upper.value){ upper.value=it }
                    Toggle("a–z", lower.value){ lower.value=it }
                    Toggle("0–9", digits.value){ digits.value=it }
                    Toggle("!@#", symbols.value){ symbols.value=it }
                }
            } else {
                Text("${count.value.toInt()} words", color=Lp.faint, style=MaterialTheme.typography.bodySmall)
                // Six steps split 3..10 into eight stops, one per whole word count from 3 to 10.
                Slider(count.value, { count.value=it }, valueRange=3f..10f, steps=6, colors=SliderDefaults.colors(thumbColor=Lp.cyan, activeTrackColor=Lp.cyan))
                FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Toggle("Capitals", capitals.value){ capitals.value=it }
                    Toggle("A number", number.value){ number.value=it }
                }
            }
            // Both actions pass the value currently shown, not a newly drawn one.
            ButtonRow(listOf(Btn("Copy", LpIcons.copy, onClick={ copy(made) }), Btn("Use it", LpIcons.check, PillStyle.POSITIVE, onClick={ use(made) })))
            ButtonRow(listOf(Btn("Close", LpIcons.x, onClick=close)))
        }
    }
}
