/*
 * Decides whether an embedded account-center page may load a URL, must be blocked, or should hand
 * it off as an external link. navigate holds the core rule; legacy delegates to it, and popup
 * handles new windows. Origin checks rely on externalUrl, which accepts only http or https URLs
 * that have a host and no user info, and on port, which fills in default ports so that an explicit
 * 443 on https matches an https URL with no port.
 */
package com.calraro.selfhost;

import java.net.URI;

public final class AccountCenterNavigation {
    private AccountCenterNavigation() {
    }

    public enum Action {
        ALLOW,
        BLOCK,
        EXTERNAL
    }

    /**
     * The checks run in order: a page that is no longer current blocks everything, native URLs
     * come next, and then same-origin targets are allowed. A cross-origin target becomes EXTERNAL
     * only when it would replace the current window and is an http or https URL; otherwise it is
     * blocked.
     */
    public static Action navigate(
            String origin,
            String targetUrl,
            boolean opensInCurrentWindow,
            boolean pageCurrent
    ) {
        if (!pageCurrent) {
            return Action.BLOCK;
        }
        if (AccountCenterNativeContext.isNativeUrl(targetUrl)) {
            return Action.BLOCK;
        }
        if (sameOrigin(origin, targetUrl)) {
            return Action.ALLOW;
        }
        return opensInCurrentWindow && externalUrl(targetUrl) ? Action.EXTERNAL : Action.BLOCK;
    }

    public static Action legacy(
            String origin,
            String currentUrl,
            String targetUrl,
            boolean pageCurrent
    ) {
        if (AccountCenterNativeContext.isNativeUrl(targetUrl)
                && !sameOrigin(origin, currentUrl)) {
            return Action.BLOCK;
        }
        // Passes true for opensInCurrentWindow, so a cross-origin web target on this path is
        // always opened externally instead of blocked.
        return navigate(origin, targetUrl, true, pageCurrent);
    }

    public static Action popup(
            String targetUrl,
            boolean mainFrame,
            boolean pageCurrent
    ) {
        if (!pageCurrent || !mainFrame) {
            return Action.BLOCK;
        }
        // about:blank is the only non-web target a popup may load.
        if ("about:blank".equals(targetUrl)) {
            return Action.ALLOW;
        }
        return externalUrl(targetUrl) ? Action.EXTERNAL : Action.BLOCK;
    }

    public static boolean externalUrl(String targetUrl) {
        // Any parse failure, including a null URL, returns false instead of throwing; a URL with
        // user info before the host is rejected.
        try {
            URI target = new URI(targetUrl);
            return ("http".equalsIgnoreCase(target.getScheme())
                    || "https".equalsIgnoreCase(target.getScheme()))
                    && target.getHost() != null
                    && target.getRawUserInfo() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean sameOrigin(String currentUrl, String targetUrl) {
        try {
            URI current = new URI(currentUrl);
            URI target = new URI(targetUrl);
            // Only the target passes externalUrl; a current URL with no scheme or host compares
            // unequal instead of failing.
            return externalUrl(targetUrl)
                    && target.getScheme().equalsIgnoreCase(current.getScheme())
                    && target.getHost().equalsIgnoreCase(current.getHost())
                    && port(target) == port(current);
        } catch (Exception exception) {
            return false;
        }
    }

    // Falls back to the scheme's default port when none is given.
    private static int port(URI uri) {
        int port = uri.getPort();
        if (port >= 0) {
            return port;
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
