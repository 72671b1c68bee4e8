/*
 * Draws one styled line of text as a section heading, with no state, callbacks or wrapper of its
 * own.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrato.dev.works.ai.media.artha.sense.presentation.theme.arthaColors

/**
 * A small heading above a list section, in the secondary colour with wide letter spacing.
 */
@Composable
fun SectionLabel(text: String) {
    val a = MaterialTheme.arthaColors
    // An explicit letterSpacing argument takes precedence over the spacing set in labelMedium, and
    // the padding sits on the text itself, so callers add no wrapper.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = a.secondary,
        letterSpacing = 2.4.sp,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 2.dp),
    )
}
