package ads.listener;

import io.weldero.mobile.ads.pub.WeldeRoAd;

public abstract class AdIdHolder {

    public static String getAdId() {
        // The Appodeal app key from init-apps, which the Appodeal adapters initialise the SDK with.
        return WeldeRoAd.INSTANCE.appodealKey;
    }
}
