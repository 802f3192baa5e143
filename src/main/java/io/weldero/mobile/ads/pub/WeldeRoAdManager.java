/*
 * Static entry points that return the one shared WeldeRoAd instance, or its ad loader typed as the
 * controller interface.
 */
package io.weldero.mobile.ads.pub;

import androidx.annotation.Keep;

import io.weldero.mobile.ads.interfaces.WeldeRoAdController;

@Keep
public final class WeldeRoAdManager {

    @Keep
    public static WeldeRoAd getInstance() {
        return WeldeRoAd.INSTANCE;
    }

    @Keep
    public static WeldeRoAdController getAdController() {
        return WeldeRoAd.INSTANCE.adLoader;
    }
}
