package app.compat;

import com.valrovel.student.MainActivity;

/** Tells the page of a theme change: kind 0 after a configuration change, 1 on resume. */
public class ThemeChangeNotifier implements Runnable {
  private final MainActivity activity;
  /**
   * Captured when posted, so run() reports the theme as it was then.
   */
  private final boolean dark;
  private final int kind;

  public ThemeChangeNotifier(MainActivity activity, boolean dark, int kind) {
    this.activity = activity; this.dark = dark; this.kind = kind;
  }

  @Override
  public void run() {
    // Any kind other than 0 is handled as a resume.
    if (kind == 0) MainActivity.runConfigurationThemeChange(activity, dark);
    else MainActivity.runResumeThemeChange(activity, dark);
  }
}
