/*
 * LayoutMapper calls onDeactive when the last started activity stops.
 */
package lifecycle

interface DeactiveListener {
    fun onDeactive()
}
