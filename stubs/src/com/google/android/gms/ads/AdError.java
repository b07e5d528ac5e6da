/* Stand-in for the Google Mobile Ads SDK (not served here): shows no ads, lets the app's ad code run. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
