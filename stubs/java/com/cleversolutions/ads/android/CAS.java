// Stand-in for the CAS.AI ads SDK (com.cleversolutions.ads), which no registry serves.
// Written from the calls of MainActivity; it never has an ad to show: every load answers no fill.
package com.cleversolutions.ads.android;

import android.app.Activity;

import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.MediationManager;

public final class CAS {
    public static final AdsSettings settings = new AdsSettings();

    private CAS() {
    }

    public static ManagerBuilder buildManager() {
        return new ManagerBuilder();
    }

    public static final class AdsSettings {
        /** The stand-in writes no debug log. */
        public void setDebugMode(boolean debugMode) {
        }
    }

    public static final class ManagerBuilder {
        private AdType[] adTypes = new AdType[0];

        public ManagerBuilder withCasId(String casId) {
            return this;
        }

        public ManagerBuilder withAdTypes(AdType... adTypes) {
            this.adTypes = adTypes;
            return this;
        }

        public ManagerBuilder withTestAdMode(boolean testAdMode) {
            return this;
        }

        public MediationManager initialize(Activity activity) {
            return new MediationManager(adTypes);
        }
    }
}
