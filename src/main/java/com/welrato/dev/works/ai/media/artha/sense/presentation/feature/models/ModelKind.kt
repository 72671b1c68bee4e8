/*
 * Identifies which of three model categories a row belongs to.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.models

enum class ModelKind { Speech, Language, Voice }
