package app.compat;

import android.app.Activity;

/** On API 31+ also hides non-system overlay windows; a refused HIDE_OVERLAY_WINDOWS does not stop the start. */
public class WindowHardeningApi31 extends WindowHardeningLegacy {
  public WindowHardeningApi31(Activity activity) { super(activity); }

  @Override
  public void apply() {
    // FLAG_SECURE is set first, so a refused overlay permission still leaves the window secured.
    super.apply();
    try { OverlayWindowHelper.hideOverlayWindows(activity.getWindow()); } catch (SecurityException ignored) {}
  }
}
