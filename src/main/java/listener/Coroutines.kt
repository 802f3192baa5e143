package listener

import io.weldero.mobile.ads.base.AdRequest
import io.weldero.mobile.ads.pub.WeldeRoAd
import kotlin.jvm.internal.Ref

// The request is done with: it no longer waits in any ad unit's queue.
internal suspend fun ClearCoroutine(adRequest: AdRequest) {
    // Removes this request from every unit's queue, not just one.
    WeldeRoAd.INSTANCE.requestsByUnit.values.forEach { it.remove(adRequest) }
}

// Asks the platform again for the ad unit, leaving out the rejected config ids.
internal suspend fun RejectRequestsCoroutine(
    ad: WeldeRoAd,
    adUnitId: String,
    rejectList: MutableList<String>,
    requestRef: Ref.ObjectRef<AdRequest>,
) {
    // The request is read from the ref when this runs, so a replacement made earlier is used.
    WeldeRoAd.requestConfig(requestRef.element, ad, adUnitId, rejectList)
}
