// Stand-in for Firebase's DynamicLink and its builders (com.google.firebase.dynamiclinks.DynamicLink).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    public static class Builder {
        private Uri m_link = null;
        private String m_sDomain = "";
        private AndroidParameters m_androidParameters = null;
        private IosParameters m_iosParameters = null;

        Builder() {
        }

        public Builder setLink(Uri link) {
            m_link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String sDomain) {
            m_sDomain = sDomain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            m_androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            m_iosParameters = parameters;
            return this;
        }

        /**
         * Gives https://DOMAIN/?link=..&apn=..&afl=..&ibi=..&isi=..&ifl=.. with every value encoded.
         * Values that were never set are left out.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // Firebase sends these parameters to its service and completes the task later with a
            // short path, or fails it. Here the task is complete at once, and the long link built
            // below serves as the short link.
            Uri.Builder builder = new Uri.Builder().scheme("https").authority(m_sDomain).path("/");
            append(builder, "link", m_link);
            if (m_androidParameters != null) {
                append(builder, "apn", m_androidParameters.m_sPackageName);
                append(builder, "afl", m_androidParameters.m_fallbackUrl);
            }
            if (m_iosParameters != null) {
                append(builder, "ibi", m_iosParameters.m_sBundleId);
                append(builder, "isi", m_iosParameters.m_sAppStoreId);
                append(builder, "ifl", m_iosParameters.m_fallbackUrl);
            }
            final Uri shortLink = builder.build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }
            });
        }

        private static void append(Uri.Builder builder, String sKey, Object value) {
            if (value != null) {
                builder.appendQueryParameter(sKey, value.toString());
            }
        }
    }

    public static class AndroidParameters {
        private final String m_sPackageName;
        private final Uri m_fallbackUrl;

        private AndroidParameters(String sPackageName, Uri fallbackUrl) {
            m_sPackageName = sPackageName;
            m_fallbackUrl = fallbackUrl;
        }

        public static class Builder {
            private final String m_sPackageName;
            private Uri m_fallbackUrl = null;

            public Builder(String sPackageName) {
                m_sPackageName = sPackageName;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                m_fallbackUrl = fallbackUrl;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(m_sPackageName, m_fallbackUrl);
            }
        }
    }

    public static class IosParameters {
        private final String m_sBundleId;
        private final String m_sAppStoreId;
        private final Uri m_fallbackUrl;

        private IosParameters(String sBundleId, String sAppStoreId, Uri fallbackUrl) {
            m_sBundleId = sBundleId;
            m_sAppStoreId = sAppStoreId;
            m_fallbackUrl = fallbackUrl;
        }

        public static class Builder {
            private final String m_sBundleId;
            private String m_sAppStoreId = null;
            private Uri m_fallbackUrl = null;

            public Builder(String sBundleId) {
                m_sBundleId = sBundleId;
            }

            public Builder setAppStoreId(String sAppStoreId) {
                m_sAppStoreId = sAppStoreId;
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                m_fallbackUrl = fallbackUrl;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(m_sBundleId, m_sAppStoreId, m_fallbackUrl);
            }
        }
    }
}
