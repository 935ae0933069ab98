// Stand-in for the MoPub ads SDK's consent manager: with no ad server to ask, it cannot tell
// whether GDPR applies; it only holds the consent that the app grants or revokes.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consent;

    /**
     * Null: the SDK cannot tell.
     */
    public Boolean gdprApplies() {
        return null;
    }

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }

    public boolean canCollectPersonalInformation() {
        // Only this flag counts; MoPub also checks whether GDPR applies.
        return consent;
    }
}
