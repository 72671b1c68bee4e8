/*
 * Describes a chat's source by a title and a type label.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.chat

data class ChatSource(val title: String, val typeLabel: String)
