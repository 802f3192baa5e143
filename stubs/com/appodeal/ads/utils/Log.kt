// Stand-in for the Appodeal SDK: log levels.
package com.appodeal.ads.utils

object Log {
    enum class LogLevel { verbose }
}
