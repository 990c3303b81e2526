// Stand-in for the AdMob SDK's AdRequest (com.google.ads), which no registry here serves.
package com.google.ads;

/**
 * Empty here, unlike the AdMob AdRequest, which has targeting and test options.
 */
public class AdRequest {
}
