/*
 * Holds a composable lambda that shows an InfoButton about costs that belong to no server.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/**
 * It takes no parameters, so the same title and text appear wherever it is placed.
 */
internal val costsInfo: @Composable (() -> Unit) = {
            InfoButton(
                "Costs without a server",
                "Something that belongs to your whole account, such as a VPN subscription, can stay here: choose Not on a server. Account-wide costs will get their own report across all servers later."
            )
        }
