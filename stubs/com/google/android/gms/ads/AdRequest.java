package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's request: it carries nothing, since no ad is ever loaded.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
