/*
 * Makes hidden system bars reappear only briefly when the user swipes from a screen edge.
 */
package app.compat;

import android.view.WindowInsetsController;

public final class InsetsControllerHelper {
  public static void applyBarsBehavior(WindowInsetsController c) {
    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }
}
