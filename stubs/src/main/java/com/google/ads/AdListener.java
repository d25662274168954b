/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): a plain replacement that lets the
 * app's ad code run. Nothing is fetched or shown.
 */
package com.google.ads;

/** Told whether an ad request brought an ad. */
public interface AdListener
{
    void onReceiveAd(AdView ad);

    /**
     * The SDK's version also receives an error code.
     */
    void onFailedToReceiveAd(AdView ad);
}
