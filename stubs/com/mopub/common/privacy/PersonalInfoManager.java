// Stand-in for the MoPub ads SDK's consent manager: with no ad server to ask, it cannot tell
// whether GDPR applies, and it holds no consent to revoke.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    /**
     * Null: the SDK cannot tell.
     */
    public Boolean gdprApplies() {
        return null;
    }

    public void revokeConsent() {
    }
}
