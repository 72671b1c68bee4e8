// A stand-in for ML Kit's DownloadConditions: the conditions a model download waits for. Here the
// translation "models" are the apertium pairs installed on the machine, so there is nothing to wait for.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {

    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}
