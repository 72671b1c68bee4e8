/*
 * Holds a shared composable that renders a title string centered, in the displaySmall style and
 * onBackground color.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.processing

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

object ProcessingScreenComposables {

    /**
     * The AnimatedContentScope receiver lets this be passed straight as AnimatedContent's content
     * block, with the String as the target state.
     */
    internal val labelLambda: @Composable AnimatedContentScope.(String) -> Unit = { title ->
        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground
        )
    }

}
