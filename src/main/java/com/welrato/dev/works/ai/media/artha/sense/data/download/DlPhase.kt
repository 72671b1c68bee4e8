package com.welrato.dev.works.ai.media.artha.sense.data.download

/** Where a tracked download stands; voice archives pass through Extracting. */
enum class DlPhase { Downloading, Extracting, Completed, Failed }
