package ads.listener;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import io.weldero.mobile.ads.pub.WeldeRoAd;

/**
 * Updates counters on the shared WeldeRoAd, so readiness sees the combined tally of successes and
 * failures.
 */
public final class UnityInitListener implements IUnityAdsInitializationListener {

    public final WeldeRoAd weldeRoAd;

    public UnityInitListener(WeldeRoAd weldeRoAd) {
        this.weldeRoAd = weldeRoAd;
    }

    // Either outcome counts towards the network initialisations, then readiness is rechecked.
    @Override
    public final void onInitializationComplete() {
        weldeRoAd.successCount++;
        weldeRoAd.checkInitReady(weldeRoAd.initListener);
    }

    @Override
    public final void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        // Failure is still counted, so one failing network cannot stall the readiness check.
        weldeRoAd.failureCount++;
        weldeRoAd.checkInitReady(weldeRoAd.initListener);
    }
}
