// Stand-in for the Pangle SDK: init configuration built by PAGConfig.Builder.
package com.bytedance.sdk.openadsdk.api.init

class PAGConfig private constructor(
    val appId: String,
    val debugLog: Boolean,
    val supportMultiProcess: Boolean,
) {
    class Builder {
        private var id = ""
        private var debug = false
        private var multiProcess = false

        fun appId(appId: String): Builder = apply { id = appId }

        fun debugLog(debugLog: Boolean): Builder = apply { debug = debugLog }

        fun supportMultiProcess(support: Boolean): Builder = apply { multiProcess = support }

        fun build(): PAGConfig = PAGConfig(id, debug, multiProcess)
    }
}
