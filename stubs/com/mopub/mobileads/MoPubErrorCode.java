// Stand-in for the MoPub ads SDK's error codes: the only one it reports here.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub defines many more.
     */
    NO_CONNECTION
}
