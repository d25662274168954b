/*
 * Stand-in for the old Google AdMob SDK (com.google.ads): a plain replacement that lets the
 * app's ad code run. Nothing is fetched or shown.
 */
package com.google.ads;

/** A request for an ad. */
public class AdRequest
{
    public AdRequest()
    {
    }
}
