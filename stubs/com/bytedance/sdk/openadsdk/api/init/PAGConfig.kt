// Stand-in for the Pangle SDK: init configuration built by PAGConfig.Builder.
package com.bytedance.sdk.openadsdk.api.init

class PAGConfig private constructor(val appId: String) {
    class Builder {
        private var id = ""

        fun appId(appId: String): Builder = apply { id = appId }

        fun debugLog(debugLog: Boolean): Builder = this

        fun supportMultiProcess(support: Boolean): Builder = this

        fun build(): PAGConfig = PAGConfig(id)
    }
}
