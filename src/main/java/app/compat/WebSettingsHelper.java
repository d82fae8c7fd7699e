/*
 * Turns on Safe Browsing checks for the WebView's pages; this needs API 26.
 */
package app.compat;

import android.webkit.WebSettings;

public final class WebSettingsHelper {
  public static void applyApi26Settings(WebSettings s) { s.setSafeBrowsingEnabled(true); }
}
