/*
 * Moves bar and stage requests from the JavaScript bridge thread onto the UI thread for
 * AppJavascriptInterface. Each instance carries one kind constant, and run dispatches it to the
 * matching static MainActivity method.
 */
package app.compat;

import com.valrovel.student.MainActivity;

/** A MainActivity entry point run on the UI thread, chosen by kind. */
public class RunnableTask implements Runnable {
  public static final int HIDE_SYSTEM_BARS = 3, SHOW_SYSTEM_BARS = 4, EXIT_FULLSCREEN_STAGE = 5;
  private final int kind;
  private final MainActivity activity;

  public RunnableTask(int kind, MainActivity activity) { this.kind = kind; this.activity = activity; }

  @Override
  public void run() {
    // A kind other than 3, 4 or 5 matches no case, so run then does nothing.
    switch (kind) {
      case HIDE_SYSTEM_BARS: MainActivity.runHideSystemBars(activity); break;
      case SHOW_SYSTEM_BARS: MainActivity.runShowSystemBars(activity); break;
      case EXIT_FULLSCREEN_STAGE: MainActivity.runExitFullscreenStage(activity); break;
    }
  }
}
