/*
 * Lets the window lay out into the display cutout along the short screen edges.
 */
package app.compat;

import android.view.WindowManager;

public final class WindowAttributesHelper {
  public static void configure(WindowManager.LayoutParams p) {
    p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
  }
}
