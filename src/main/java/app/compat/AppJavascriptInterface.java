/*
 * Exposes calls the web page can make into MainActivity. Bridge methods are invoked on a WebView
 * background thread, so the bar and stage requests are wrapped in a RunnableTask and posted with
 * runOnUiThread. The orientation, wake lock, dark mode and splash calls go straight to the
 * activity on the calling thread.
 */
package app.compat;

import android.webkit.JavascriptInterface;
import com.valrovel.student.MainActivity;

/** What the page calls on the app: system bars, full-screen stage, download wake lock and dark mode. */
public class AppJavascriptInterface {
  private final MainActivity activity;

  public AppJavascriptInterface(MainActivity activity) { this.activity = activity; }

  @JavascriptInterface
  public void hideSystemBars() { activity.runOnUiThread(new RunnableTask(RunnableTask.HIDE_SYSTEM_BARS, activity)); }

  @JavascriptInterface
  public void showSystemBars() { activity.runOnUiThread(new RunnableTask(RunnableTask.SHOW_SYSTEM_BARS, activity)); }

  @JavascriptInterface
  public void exitFullscreenStage() { activity.runOnUiThread(new RunnableTask(RunnableTask.EXIT_FULLSCREEN_STAGE, activity)); }

  @JavascriptInterface
  public void setOrientationChanged(boolean changed) { MainActivity.setOrientationChanged(activity, changed); }

  @JavascriptInterface
  public void setDownloadWakeLock(boolean acquire) { activity.setDownloadWakeLock(acquire); }

  /**
   * The value goes back to JavaScript as the call's synchronous return value.
   */
  @JavascriptInterface
  public boolean isSystemDarkMode() { return activity.determineSystemDarkMode(); }

  @JavascriptInterface
  public void dismissSplashOverlay() { activity.dismissSplashOverlay(); }
}
