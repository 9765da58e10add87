/*
 * Fixes the single trusted origin and start URL, a 32 MiB download cap, and checks for origins,
 * download ids and file names.
 */
package ve.psuv.zamora;

import java.net.URI;

final class NativePolicy {
    static final String ORIGIN = "https://app.portal.example";
    static final String APP_URL = ORIGIN + "/";
    static final int MAX_DOWNLOAD = 32 * 1024 * 1024;

    static boolean ownOrigin(String candidate) {
        try {
            URI uri = new URI(candidate);
            // Requires https, the app host, the default port or 443, and no user info; e.g. port
            // 8443 fails, and unparsable or null input returns false.
            return "https".equalsIgnoreCase(uri.getScheme())
                && "app.portal.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }

    static String safeName(String candidate) {
        // Backslashes, slashes and control characters become underscores, and the name is cut to
        // 180 characters.
        String safe = candidate.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "documento";
        return safe.substring(0, Math.min(safe.length(), 180));
    }

    static boolean validId(String id) { return id.matches("[a-f0-9]{24}"); }
}
