/*
 * Lists the six kinds of import a user can start.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.importer

internal enum class ImportAction { Document, Image, Audio, Video, Text, Link }
