/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): a plain replacement that lets the
 * app's ad code run. Nothing is fetched or shown.
 */
package com.google.ads;

/** The size of a banner. */
public class AdSize
{
    /**
     * The SDK's banner is 320x50, but this one carries no size.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize()
    {
    }
}
