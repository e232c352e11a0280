package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyHealth

// One server's status: what it needs typed, why it cannot be opened, or how its copy is doing.
@Composable
fun ServerStatusCard(m: VaultModel, v: ServerView) {
    // Read once into a local val so the `is` checks below can smart-cast it, since a property of
    // another object cannot be smart-cast.
    val access = v.access
    // Typed text starts empty again for another server or after a refused attempt.
    var pw by remember(v.conn.id, (access as? Access.NeedsPassword)?.attempts) { mutableStateOf("") }
    // Keyed on the wrong-code count, so each refused code clears the field, and switching servers
    // clears it too.
    var code by remember(v.conn.id, (access as? Access.NeedsCode)?.wrong) { mutableStateOf("") }

                            // The opening row shows only while nothing is known about access yet.
                            // Once any access state arrives, it is shown even if loading
                            // continues.
                            if (v.loading && access == null) {
                                StatusRow(
                                    Lp.cyan, LpIcons.server, "Opening your vault on ${v.name}…", null,
                                    true
                                )
                            } else {
                                // A null access, or any kind not listed, falls to the else branch.
                                // That branch is an ordered chain: the first true condition wins.
                                when (access) {
                                    is Access.NeedsPassword -> {
                                        // The top line prefers access.onCopy's text. Otherwise
                                        // attempts > 0 means a typed password was refused, and 0
                                        // means the saved one was.
                                        StatusCard(
                                            tone = Tone.WARN, title = "Type vault password", detail = null,
                                            icon = LpIcons.key,
                                            action = {
                                                Warn(access.onCopy?.let(CopyText::copyBehind)
                                                    ?: if (access.attempts > 0) "That wasn't it."
                                                       else "The saved password was refused.")
                                                LpField("", pw, { pw = it },
                                                    label = "Vault password", obscure = true)
                                                access.help?.let { Warn(it) }
                                                ButtonRow(
                                                    listOf(spin(Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                                                        enabled = pw.isNotEmpty(),
                                                        onClick = { m.typePassword(v, pw) }),
                                                        m, "Opening…"))
                                                )
                                            }
                                        )
                                    }

                                    is Access.NeedsCode -> {
                                        // Open stays disabled unless access.totp is true and the
                                        // code is not blank, whatever is typed.
                                        StatusCard(
                                            tone = Tone.WARN, title = "Type the code", detail = null,
                                            icon = LpIcons.key,
                                            action = {
                                                Warn(CopyText.codeAsk(access.wrong, access.totp))
                                                // Only digits and spaces, at most 12 characters.
                                                TidyField("", code, { code = it },
                                                    filter = { t -> t.filter { it.isDigit() || it == ' ' }.take(12) },
                                                    label = "Code")
                                                ButtonRow(
                                                    listOf(spin(Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                                                        enabled = code.isNotBlank() && access.totp,
                                                        onClick = { m.typeCode(v, code) }),
                                                        m, "Opening…"))
                                                )
                                            }
                                        )
                                    }

                                    is Access.NoPlace -> NoPlaceCard(m, v)

                                    is Access.WaitingForAccount -> if (m.beingMade(v)) StatusCard(
                                        tone = Tone.PLAIN, title = "${v.name} is being made",
                                        detail = "This happens by itself in a moment. Nothing needs typing.",
                                        icon = LpIcons.clock,
                                        action = {}
                                    ) else StatusCard(
                                        tone = Tone.PLAIN,
                                        title = "Waiting for ${v.name} to say which vault account is yours",
                                        detail = "This happens by itself once the ZalvoTix app has asked the server. Nothing needs typing.",
                                        icon = LpIcons.clock,
                                        action = {
                                            ButtonRow(listOf(Btn("I know the vault password", LpIcons.key,
                                                PillStyle.OUTLINED, enabled = true,
                                                onClick = { m.typeInstead(v) })))
                                        }
                                    )

                                    is Access.Unreachable -> StatusCard(
                                        tone = Tone.WARN, title = "Can't reach this server",
                                        detail = "No offline copy yet. It tries again by itself."
                                    )

                                    is Access.NotInvited -> StatusCard(
                                        tone = Tone.WARN, title = "Ask ZalvoTix to invite you",
                                        detail = "Only invited people can make a vault here."
                                    )

                                    is Access.Problem -> StatusCard(
                                        tone = Tone.BAD, title = "The server refused",
                                        detail = access.message
                                    )

                                    else -> if (v.viaCopy != null || v.offline) {
                                        // Shown from an offline copy rather than the server.
                                        val sh = CopyText.downRow(v.name, v.viaCopy, v.viaCopyAt,
                                            System.currentTimeMillis())
                                        // An old offline copy turns the row amber instead of cyan.
                                        StatusRow(if (sh.old) Lp.amber else Lp.cyan,
                                            LpIcons.cloud,
                                            sh.title, sh.line)
                                    } else if (v.backLine != null &&
                                        System.currentTimeMillis() - v.backAt < 60_000) {
                                        // A line about what was just done, shown for one minute.
                                        StatusRow(Lp.green, LpIcons.check, v.backLine!!, null)
                                    } else if (access is Access.Fixed) {
                                        // Reached only when there is no offline copy and no line
                                        // younger than a minute, so both of those outrank this
                                        // message.
                                        StatusRow(Lp.green, LpIcons.check, access.message,
                                            "The vault is open.")
                                    } else if (v.waiting > 0) {
                                        // Changes still waiting to go up outrank every copy status
                                        // below. For example, with 3 waiting the line reads
                                        // plural(3, "change") followed by "will go up by
                                        // themselves."
                                        StatusRow(Lp.cyan, LpIcons.clock,
                                            "Saving", "${plural(v.waiting, "change")} will go up by themselves.",
                                            true)
                                    } else if (copyGood(v) && v.copyLine!!.health == CopyHealth.CATCHING_UP) {
                                        // Checked before the plain copyGood branch below;
                                        // otherwise a copy still catching up would show the
                                        // ordinary kept line.
                                        StatusRow(Lp.green, LpIcons.check, "Up to date",
                                            "Refreshed just now · Copying to ${copyName(m, v)}…" +
                                                keptWords(m, v),
                                            true)
                                    } else if (copyGood(v)) {
                                        // The kept line is built from the current time and
                                        // copyLine.fetchedAt, so its wording depends on how long
                                        // ago the copy was fetched.
                                        StatusRow(Lp.green, LpIcons.check, "Up to date",
                                            CopyText.keptLine(copyName(m, v), System.currentTimeMillis(),
                                                v.copyLine!!.fetchedAt) + keptWords(m, v))
                                    } else if (v.conn.vaultCopy != null && access is Access.Opened) {
                                        // A copy is set up and the vault is open, but the copy
                                        // checks above did not pass, so the copy header takes the
                                        // place of the plain status.
                                        CopyHeader(m, v)
                                    } else if (v.conn.vaultCopy == null && v.copyOffer == "possible") {
                                        // No copy yet; offer to keep one unless that is already under way.
                                        StatusRow(Lp.green, LpIcons.check,
                                            "Up to date", "No backup copy yet", v.copyBusy,
                                            action = { mod ->
                                                if (!v.copyBusy) PillButton("Keep a copy", LpIcons.cloud,
                                                    { m.keepCopy(v) }, mod, PillStyle.POSITIVE, false, true)
                                            })
                                    } else {
                                        // The fallback when no earlier branch applies. keptWords
                                        // may add to the line.
                                        StatusRow(Lp.green, LpIcons.check,
                                            "Up to date",
                                            "Refreshed just now${keptWords(m, v)}")
                                    }
                                }
                            }

                            // Drawn after the card in every state, including while opening and for
                            // every access kind.
                            KeptProblem(m, v)
}
