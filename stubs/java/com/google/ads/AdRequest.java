/*
 * Stand-in for the AdMob SDK's AdRequest. The stand-in serves no ads, so a request holds nothing.
 */
package com.google.ads;

public class AdRequest {
}
