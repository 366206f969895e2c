// Stand-in for ML Kit's DownloadConditions (ML Kit is not served by any registry here): the
// members TranslationEngine calls. No model is ever downloaded, so the conditions hold nothing.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
