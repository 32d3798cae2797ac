package com.mellero.unity.admobext;

/**
 * Hears what happens to an AdmobOpenAd, which names itself by the key it was given.
 */
public interface IAdDelegate {
    void onLoaded(String name);

    /**
     * msg is the LoadAdError message of the failed load.
     */
    void onFailed(String name, String msg);

    void onShowed(String name);

    void onComplete(String name);
}
