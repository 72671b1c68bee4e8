/*
 * Two values that tell apart the From side and the To side of a language pick.
 */
package com.welrato.dev.works.ai.media.artha.sense.presentation.feature.translate

internal enum class PickerTarget { From, To }
