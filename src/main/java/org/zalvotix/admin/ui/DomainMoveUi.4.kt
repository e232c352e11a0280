package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one step marker, with its state taken from comparing this marker's number with the current
 * step.
 */
@Composable
private fun StepMark(
  number: Int,
  step: Int,
  big: Boolean = false,
) {
  val size = if (big) 40.dp else 28.dp
  when {
    // Any step before the current one counts as done and shows a check.
    step > number -> Box(
      Modifier.size(size).iconBoxFill(Lp.green, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      // The check fills 60% of the box: 24dp inside the big 40dp box, 16.8dp inside 28dp.
      Icon(
        imageVector = LpIcons.check,
        contentDescription = "Done",
        modifier = Modifier.size(size * 0.6f),
        tint = chipInk(Lp.green, Look.palette),
      )
    }
    // Only the current step turns into a rounded square when big.
    step == number -> Box(
      Modifier.size(size).iconBoxFill(Lp.orange, if (big) RoundedCornerShape(12.dp) else CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        number.toString(),
        color = chipInk(Lp.orange, Look.palette),
        style = chipText(if (big) 17.sp else 13.sp, FontWeight.Bold),
      )
    }
    else -> Box(
      Modifier
        .size(size)
        .clip(CircleShape)
        .pageBox(CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Text(number.toString(), color = Lp.faint, style = chipText(13.sp, FontWeight.Bold))
    }
  }
}
