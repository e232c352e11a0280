package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Lp
import org.zalvotix.vault.core.Totp

/**
 * Live TOTP code chip that refreshes every second and shows the seconds left; tapping it passes
 * the current code to [onClick]. Renders nothing when [code] can't be parsed.
 */
@Composable
internal fun CodeChip(
    code: String,
    onClick: (String) -> Unit,
) {
    // Parsing is cached per code string.
    val totp = remember(code) { Totp.parse(code) } ?: return
    val seconds =
        remember {
            androidx.compose.runtime.mutableStateOf(
                System.currentTimeMillis() / 1000,
            )
        }
    // Writing seconds each second recomposes the chip; the loop is cancelled when the chip leaves
    // composition and restarts when code changes.
    LaunchedEffect(code) {
        while (true) {
            seconds.value = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    val now = seconds.value
    val c = totp.code(now)
    val left = totp.secondsLeft(now)
    // Splits the code in half for reading, e.g. "123456" with 20 seconds left shows "123 456 ·
    // 20s".
    org.zalvotix.admin.ui.MetaChip(
        item =
            "${
                c.chunked(c.length / 2)
                    .joinToString(" ")
            } · ${left}s",
        icon = LpIcons.clock,
        tone = if (left <= 5) Lp.amber else Lp.cyan,
        onClick = { onClick(c) },
    )
}
