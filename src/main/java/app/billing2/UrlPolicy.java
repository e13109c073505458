/*
 * Decides which URLs count as the app's own and rewrites incoming links onto the site.
 * isAllowedUrl accepts only https URLs without user info whose lower-cased host is exactly one of
 * allowedHosts. normalizeUrl always returns an https URL on one of two site bases and falls back
 * to the dashboard for anything it cannot map. allowedHostsWithAccounts holds the same hosts plus
 * one more.
 */
package app.billing2;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public abstract class UrlPolicy {
    /**
     * Matching is exact, so only the listed host names pass; other subdomains do not.
     */
    public static final Set allowedHosts = SetsKt.setOf(new String[]{"learnsite.example", "www.learnsite.example", "learnstudio.example"});
    public static final LinkedHashSet allowedHostsWithAccounts;

    static {
        Collection collection = Collections.singleton("accounts.google.com");
        int size = collection.size();
        // Capacity comes from the combined size of both sources. allowedHosts is added first, so
        // iteration order keeps those hosts ahead of the extra one.
        LinkedHashSet hosts = new LinkedHashSet(MapsKt.mapCapacity(allowedHosts.size() + size));
        hosts.addAll(allowedHosts);
        hosts.addAll(collection);
        allowedHostsWithAccounts = hosts;
    }

    public static boolean isAllowedUrl(String url) {
        String lowerScheme = null;
        // Null input is treated as empty, and input that is empty after trimming is
        // rejected before any parsing.
        String input = url != null ? StringsKt.trim(url).toString() : null;
        if (input == null) {
            input = "";
        }
        if (input.length() == 0) {
            return false;
        }
        try {
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            if (scheme != null) {
                lowerScheme = scheme.toLowerCase(Locale.ROOT);
            }
            if (lowerScheme == null) {
                lowerScheme = "";
            }
            String host = uri.getHost();
            String lowerHost = host != null ? host.toLowerCase(Locale.ROOT) : null;
            String hostOrEmpty = lowerHost != null ? lowerHost : "";
            // Scheme and host are compared lower-cased, so an upper-case spelling still matches.
            // Any user-info part before the host rejects the URL. A missing host becomes the empty
            // string, which is never in the set. The port is not checked.
            if (lowerScheme.equals("https") && uri.getUserInfo() == null) {
                return allowedHosts.contains(hostOrEmpty);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Maps web links on allowed hosts and app deep links onto a site URL; anything else falls back to the dashboard.
    public static String normalizeUrl(String url) {
        String lowerScheme;
        String lowerHost;
        String path = null;
        // Null or empty input goes straight to the dashboard.
        String input = url != null ? StringsKt.trim(url).toString() : null;
        if (input == null) {
            input = "";
        }
        if (input.length() == 0) {
            return "https://learnsite.example/dashboard";
        }
        try {
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            if (scheme != null) {
                lowerScheme = scheme.toLowerCase(Locale.ROOT);
            } else {
                lowerScheme = null;
            }
            if (lowerScheme == null) {
                lowerScheme = "";
            }
            // Only http, https and the app scheme are mapped. Every other scheme, including a
            // missing one, falls back to the dashboard.
            switch (lowerScheme) {
                case "http":
                case "https":
                    break;
                case "learnsite": {
                    String host = uri.getHost();
                    // For app links the host acts as the first path segment, so a blank host is
                    // dropped rather than producing an empty segment.
                    if (host != null && StringsKt.isBlank(host)) {
                        host = null;
                    }
                    // Example: an app link with host play and query x=1 gives deepPath /play. That
                    // exact path is listed, so the result is the site base plus
                    // /dashboard/play?x=1. A deeper path such as /play/3 is not listed and is kept
                    // as is.
                    String hostPath = host != null ? "/".concat(host) : "";
                    String rawPath = uri.getRawPath();
                    String deepPath = hostPath.concat(rawPath != null ? rawPath : "");
                    if (deepPath.length() == 0) {
                        deepPath = "/dashboard";
                    }
                    // Paths already under /dashboard, and the root path, are left untouched.
                    if (!deepPath.startsWith("/dashboard") && !deepPath.equals("/")) {
                        deepPath = CollectionsKt.listOf(new String[]{"/classroom", "/play", "/vaathiyaar", "/playground", "/paths", "/challenges", "/profile"}).contains(deepPath) ? "/dashboard".concat(deepPath) : deepPath;
                    }
                    String rawQuery = uri.getRawQuery();
                    String query = rawQuery != null ? "?".concat(rawQuery) : null;
                    if (query == null) {
                        query = "";
                    }
                    String rawFragment = uri.getRawFragment();
                    String fragment = rawFragment != null ? "#".concat(rawFragment) : null;
                    return "https://learnsite.example" + deepPath + query + (fragment != null ? fragment : "");
                }
                default:
                    return "https://learnsite.example/dashboard";
            }
            String host = uri.getHost();
            if (host != null) {
                lowerHost = host.toLowerCase(Locale.ROOT);
            } else {
                lowerHost = null;
            }
            if (lowerHost == null) {
                lowerHost = "";
            }
            // Web links to hosts outside the list are not followed; they collapse to the
            // dashboard.
            if (!allowedHosts.contains(lowerHost)) {
                return "https://learnsite.example/dashboard";
            }
            String rawPath = uri.getRawPath();
            // An empty path becomes the root, so the result always has a slash after the host.
            if (rawPath != null) {
                if (rawPath.length() <= 0) {
                    rawPath = null;
                }
                if (rawPath != null) {
                    path = rawPath;
                }
            }
            if (path == null) {
                path = "/";
            }
            String rawQuery = uri.getRawQuery();
            String query = rawQuery != null ? "?".concat(rawQuery) : null;
            if (query == null) {
                query = "";
            }
            String rawFragment = uri.getRawFragment();
            String fragment = rawFragment != null ? "#".concat(rawFragment) : null;
            if (fragment == null) {
                fragment = "";
            }
            // Output is always https, even for http input. Only the studio host keeps its own
            // base; the bare and www site hosts both map to the main base. Query and fragment are
            // copied raw, so percent-encoding survives, while port and user info are dropped.
            return (lowerHost.equals("learnstudio.example") ? "https://learnstudio.example" : "https://learnsite.example") + path + query + fragment;
        } catch (Exception e) {
            return "https://learnsite.example/dashboard";
        }
    }
}
