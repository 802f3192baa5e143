package ads.listener;

import io.weldero.mobile.ads.pub.WeldeRoAd;

public abstract class AdIdHolder {

    public static String getAdId() {
        // Returns the singleton's hostName field as the ad id.
        return WeldeRoAd.INSTANCE.hostName;
    }
}
