/*
 * Hides non-system overlay windows above the given window; this needs API 31 and
 * HIDE_OVERLAY_WINDOWS.
 */
package app.compat;

import android.view.Window;

public final class OverlayWindowHelper {
  public static void hideOverlayWindows(Window window) { window.setHideOverlayWindows(true); }
}
