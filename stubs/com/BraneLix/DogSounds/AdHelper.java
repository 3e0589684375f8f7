/*
 * Stand-in for the ad service, which is not rebuilt here: loads and shows no ads.
 */
package com.BraneLix.DogSounds;

public class AdHelper {

    public static void loadContentAd() {
    }

    public static void loadAds() {
    }
}
