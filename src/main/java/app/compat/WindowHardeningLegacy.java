package app.compat;

import android.app.Activity;
import android.view.WindowManager;

/** Secures the activity's window (no screenshots or recording) before it is shown. */
public class WindowHardeningLegacy {
  protected final Activity activity;

  public WindowHardeningLegacy(Activity activity) { this.activity = activity; }

  public void apply() {
    // The mask equals the value, so only FLAG_SECURE is turned on and other flags are left as they
    // are.
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }
}
