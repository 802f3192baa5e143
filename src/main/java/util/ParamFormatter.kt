package util

import java.net.URLEncoder

/**
 * Example: the id "a b" becomes rejectConfigId=a+b.
 */
object ParamFormatter {
    // One rejected config id as a query parameter.
    val transform: (String) -> CharSequence = { "rejectConfigId=" + URLEncoder.encode(it, "UTF-8") }
}
