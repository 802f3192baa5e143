package ads.util

import io.weldero.mobile.ads.base.AdBase
import model.AdTagMapping
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Copy-on-write lists can be iterated while other threads change them. A removeAll followed by an
 * add is still two separate steps.
 */
object ActiveRequestRegistry {
    // The ad units that init-apps lists.
    val units = CopyOnWriteArrayList<AdTagMapping>()

    // The adapters that have loaded an ad and not yet shown it, one per ad unit.
    val active = CopyOnWriteArrayList<AdBase>()
}
