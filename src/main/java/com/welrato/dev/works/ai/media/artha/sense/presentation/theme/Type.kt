package com.welrato.dev.works.ai.media.artha.sense.presentation.theme

import androidx.compose.material3.Typography

/**
 * The type scale handed to MaterialTheme: Material3's default styles, read by slot
 * (MaterialTheme.typography.titleLarge and so on).
 */
val arthaTypography = Typography()
