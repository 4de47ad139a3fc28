/*
 * Values shared by the release code and the facade: the authentication methods, the actions for
 * a file that already exists, and the tenant and site names read from a site URL.
 */
package com.telnotra.sharepoint.online.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReleaseCommon {

    /**
     * The sign-in of the AuthenticationMethod parameter. AATO365 signs in as the app with ClientId
     * and ClientSecret and uploads through SharePoint's REST API; the others sign in as a user and
     * upload through Microsoft Graph.
     */
    public enum AuthMethod {
        AATO365("AATO365"),
        /** WSUser and WSPassword, with ClientId. */
        USERNAME_PASSWORD("UsernamePassword"),
        /** RefreshToken, with ClientId. */
        REFRESH_TOKEN("RefreshToken");

        private final String value;

        AuthMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The method whose value is the given text, ignoring case. */
        public static AuthMethod get(String value) {
            for (AuthMethod m : values()) {
                if (m.value.equalsIgnoreCase(value)) {
                    return m;
                }
            }
            throw new IllegalArgumentException("Unknown authentication method: " + value);
        }
    }

    /** What to do when the file to upload already exists in the library. */
    public enum ConflictAction {
        RENAME, SKIP_AND_LOG, ERROR_AND_FAIL
    }

    /** Matches a SharePoint Online site URL, such as https://contoso.sharepoint.com/sites/Finance. */
    private static final Pattern SITE_URL = Pattern.compile("(?i)https?://([^./]+)\\.sharepoint\\.com/sites/([^/?#]+).*");

    /** "contoso" for https://contoso.sharepoint.com/sites/Finance; null for any other URL. */
    public static String extractTenantNameFromUrl(String url) {
        return siteUrlPart(url, 1);
    }

    /** "Finance" for https://contoso.sharepoint.com/sites/Finance; null for any other URL. */
    public static String extractSiteNameFromUrl(String url) {
        return siteUrlPart(url, 2);
    }

    private static String siteUrlPart(String url, int group) {
        Matcher m = SITE_URL.matcher(url == null ? "" : url.trim());
        return m.matches() ? m.group(group) : null;
    }
}
