/*
 * Provides a ready-made lazy-list item that shows an ActionRow whose two actions do nothing.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

object TranslateScreenItems {
    /**
     * remember keeps both no-op lambdas as the same instances across recompositions.
     */
    internal val actionRowWithoutActions: @Composable LazyItemScope.() -> Unit = {
        ActionRow(remember { {} }, remember { {} })
    }
}
