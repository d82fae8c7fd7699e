/*
 * Hosts the Capacitor bridge web app in a hardened window and lets it run only after a series of
 * token and device checks. onCreate hardens the window, caches the dark-mode state, then runs
 * checkAccess and configureWebView; onResume runs both again and can post a theme update to the
 * page. checkAccess validates a token on a worker thread, falling back to an offline check, and
 * any failed check sets securityViolated, records it and shows a dialog that ends the process. The
 * static run methods give helper listeners, runnables and JavaScript interfaces access to private
 * members. A shared wake lock is managed by setDownloadWakeLock and released in onDestroy.
 */
package com.valrovel.student;

import app.compat.ExitAppClickListener;
import app.compat.AppJavascriptInterface;
import app.compat.DeviceInfoProvider;
import app.compat.InsetsControllerHelper;
import app.compat.LicenseValidator;
import app.compat.NativeSecurityJsBridge;
import app.compat.OverlayWindowHelper;
import app.compat.RunnableTask;
import app.compat.SupportInfoClickListener;
import app.compat.ThemeChangeNotifier;
import app.compat.TokenStore;
import app.compat.TokenValidationTask;
import app.compat.WebSettingsHelper;
import app.compat.WebViewLongClickBlocker;
import app.compat.WindowAttributesHelper;
import app.compat.WindowHardeningApi31;
import app.compat.WindowHardeningLegacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Set when any check in checkAccess fails and never cleared here, so later calls return false at
   * once without rechecking or showing a second dialog.
   */
  private boolean securityViolated = false;
  /**
   * Written only through setOrientationChanged; onBackPressed clears it, so only the next back
   * press becomes a fullscreen exit.
   */
  private boolean _orientationChanged = false;
  /**
   * Created lazily by setDownloadWakeLock and released there or in onDestroy.
   */
  private PowerManager.WakeLock _wakeLock = null;
  /**
   * Null until onCreate stores a value; determineSystemDarkMode returns it as is while it is
   * non-null, and onConfigurationChanged overwrites it from the new configuration.
   */
  private volatile Boolean _cachedIsDark = null;

  // XOR-decodes an embedded string with the given key.
  private static String decodeString(byte[] data, int key) {
    // The cast keeps only the low 8 bits, so a key above 255 acts like key & 0xFF; the output has
    // the same byte length as the input.
    byte[] result = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      result[i] = (byte) (data[i] ^ key);
    }
    // Bytes that are not valid UTF-8 after the XOR become replacement characters, so the text can
    // differ from the raw bytes.
    return new String(result, java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * Returns true only if every check passes, but onCreate and onResume ignore the result and rely
   * on the dialog to end the process.
   */
  private boolean checkAccess() {
    if (securityViolated) return false;
    String deviceId = "";
    // A failed ANDROID_ID lookup is swallowed and leaves the initial value.
    try {
      deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    } catch (Throwable ignored) {}
    boolean hasToken = TokenStore.getStoredToken(this) != null;
    boolean hasLocalToken = TokenStore.getLocalToken() != null;

    boolean isValid;
    if (hasToken ||
        hasLocalToken) {
      // One-element arrays are mutable holders that the worker thread writes to; done shows
      // whether it finished before the timeout.
      final boolean[] done = {false};
      final boolean[] result = {false};
      // On the online path only, a null or empty id becomes "unknown" before it reaches the
      // validation task.
      if (deviceId == null || deviceId.isEmpty()) deviceId = "unknown";
      Thread thread = new Thread(new TokenValidationTask(deviceId, done, this, result));
      thread.start();
      // Waits at most 2500 ms. On interruption the interrupt flag is restored, and if done is
      // still false the offline check decides.
      try { thread.join(2500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
      if (done[0]) {
        isValid = result[0];
      } else {
        isValid = LicenseValidator.hasValidOfflineToken(this);
        Log.i("KestrelReviewMode", "Offline fallback evaluated: " + (isValid ? "VALID unexpired token" : "NO valid token"));
      }
    } else {
      // With neither token present, only the offline token check decides validity.
      isValid = LicenseValidator.hasValidOfflineToken(this);
    }
    // An invalid result only raises a violation here when a local token exists, and that token is
    // the reported detail.
    if (!isValid) {
      String localToken = TokenStore.getLocalToken();
      if (localToken != null) {
        securityViolated = true;
        TokenStore.recordViolation(this, decodeString(new byte[]{}, 71), localToken);
        showSecurityDialog(decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), localToken);
        return false;
      }
    }
    // The stolen, blocked and banned checks each return a non-null detail when they apply; the
    // first non-null one in this order is recorded and shown.
    String stolen = TokenStore.checkStolen(this);
    if (stolen != null) {
      securityViolated = true;
      TokenStore.recordViolation(this, decodeString(new byte[]{}, 71), stolen);
      showSecurityDialog(decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), stolen);
      return false;
    }
    String blocked = TokenStore.checkBlocked(this);
    if (blocked != null) {
      securityViolated = true;
      TokenStore.recordViolation(this, decodeString(new byte[]{}, 71), blocked);
      showSecurityDialog(decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), blocked);
      return false;
    }
    String banned = TokenStore.checkBanned(this);
    if (banned != null) {
      securityViolated = true;
      TokenStore.recordViolation(this, decodeString(new byte[]{}, 71), banned);
      showSecurityDialog(decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), banned);
      return false;
    }
    // Reached when the result is invalid but no local token existed, so the stored token is
    // reported instead.
    if (!isValid) {
      String revoked = TokenStore.getStoredToken(this);
      if (revoked != null) {
        securityViolated = true;
        TokenStore.recordViolation(this, decodeString(new byte[]{}, 71), revoked);
        showSecurityDialog(decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), decodeString(new byte[]{}, 71), revoked);
        return false;
      }
    }
    return true;
  }

  /**
   * Does nothing if the activity is finishing. Otherwise it builds a long ticket for the clipboard
   * and a shorter message for display.
   */
  private void showSecurityDialog(String title, String defaultMessage, String codeLabel, String errorDetails) {
    if (isFinishing()) return;
    String deviceId = decodeString(new byte[]{}, 71);
    try {
      deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    } catch (Throwable ignored) {}
    // Replaces a null ANDROID_ID so both texts always have a value to concatenate.
    if (deviceId == null) deviceId = decodeString(new byte[]{}, 71);
    
    String isoTimestamp = new java.text.SimpleDateFormat(decodeString(new byte[]{}, 71), java.util.Locale.US).format(new java.util.Date());
    // This fallback is kept only if the package lookup throws.
    String appVer = "2.0.1";
    try {
        appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Throwable ignored) {}
    
    // The Reason line uses errorDetails when it is non-null, otherwise defaultMessage.
    String detailedSupportInfo = 
        "--- KESTREL NATIVE SECURITY TICKET ---\n" +
        "Security Code : " + codeLabel + "\n" +
        "Violation     : " + title + "\n" +
        "Reason        : " + (errorDetails != null ? errorDetails : defaultMessage) + "\n" +
        "Hardware ID   : " + deviceId + "\n" +
        "Device Model  : " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (Android " + android.os.Build.VERSION.RELEASE + ")\n" +
        "Timestamp     : " + isoTimestamp + "\n" +
        "App Version   : " + appVer;

    String msg = defaultMessage + "\n\n" +
                 "----------------------------------------\n" +
                 "Reference Code: [" + codeLabel + "]\n" +
                 "Hardware ID: " + deviceId + "\n" +
                 "----------------------------------------\n\n" +
                 "If you need assistance, tap 'Copy Support Info' below and send it to Kestrel Customer Support.";
    // Not cancelable, so Back and outside touches cannot close it. Both buttons and the dismiss
    // listener end the process.
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(msg)
      .setCancelable(false)
      .setPositiveButton(decodeString(new byte[]{}, 71), new ExitAppClickListener(1, this))
      .setNeutralButton(decodeString(new byte[]{}, 71), new SupportInfoClickListener(this, detailedSupportInfo, 1))
      .setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          // finishAffinity closes this task's activities, then System.exit(0) ends the process.
          finishAffinity();
          System.exit(0);
        }
      })
      .show();
  }
  /**
   * Runs only once the bridge and its WebView exist; any failure is logged and swallowed. Called
   * from both onCreate and onResume, so the settings and interfaces are applied again on each
   * resume.
   */
  private void configureWebView() {
    try {
      if (getBridge() != null && getBridge().getWebView() != null) {
        WebView wv = getBridge().getWebView();
        // Together with the next two lines, this stops long presses from starting text selection,
        // a context menu or haptic feedback.
        wv.setOnLongClickListener(new WebViewLongClickBlocker());
        wv.setLongClickable(false);
        wv.setHapticFeedbackEnabled(false);
        // Drops touches while another visible window covers the WebView.
        wv.setFilterTouchesWhenObscured(true);
        // Fixes text zoom at 100 percent so the system font scale does not resize page text.
        wv.getSettings().setTextZoom(100);
        android.webkit.WebSettings s = wv.getSettings();
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        s.setOffscreenPreRaster(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          WebSettingsHelper.applyApi26Settings(s);
        }
        wv.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        wv.addJavascriptInterface(new AppJavascriptInterface(this), decodeString(new byte[]{}, 71));
        DeviceInfoProvider dp = new DeviceInfoProvider(this);
        // The bridge gets a DeviceInfoProvider built for this activity.
        NativeSecurityJsBridge bridge = new NativeSecurityJsBridge(this, dp);
        wv.addJavascriptInterface(bridge, decodeString(new byte[]{}, 71));
      }
    } catch (Throwable t) {
      Log.w(decodeString(new byte[]{}, 71), "configureWebView: " + t.getMessage());
    }
  }

  /**
   * Paints both bars black, then hides them.
   */
  private void hideSystemBars() {
    try {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setStatusBarColor(Color.BLACK);
      getWindow().setNavigationBarColor(Color.BLACK);

      // API 30 and up uses WindowInsetsController, and the bar behavior is left to
      // InsetsControllerHelper.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowInsetsController c =
            getWindow().getInsetsController();
        if (c != null) {
          c.hide(WindowInsets.Type.statusBars()
                 | WindowInsets.Type.navigationBars());
          InsetsControllerHelper.applyBarsBehavior(c);
        }
      } else {
        // Older versions use visibility flags; IMMERSIVE_STICKY lets a swipe reveal the bars
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN
        );
      }
    } catch (Throwable t) {
      Log.w(decodeString(new byte[]{}, 71), "hideSystemBars: " + t.getMessage());
    }
  }

  /**
   * Restores both bars and colors them from the theme.
   */
  private void showSystemBars() {
    try {
      int barBg = Color.parseColor("");
      try {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, tv, true);
        // Only a color-typed windowBackground replaces the initial value; a drawable background
        // keeps it.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
          barBg = tv.data;
        }
      } catch (Throwable t) { }
      
      getWindow().setStatusBarColor(barBg);
      getWindow().setNavigationBarColor(barBg);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowInsetsController c =
            getWindow().getInsetsController();
        if (c != null) {
          c.show(WindowInsets.Type.statusBars()
                 | WindowInsets.Type.navigationBars());
        }
      } else {
        // Leaving only LAYOUT_STABLE clears the fullscreen and hide-navigation flags that
        // hideSystemBars sets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      }
    } catch (Throwable t) {
      Log.w(decodeString(new byte[]{}, 71), "showSystemBars: " + t.getMessage());
    }
  }

  // Entry points used by the listener, runnable and JavaScript interface classes.
  public static void runExitFullscreenStage(MainActivity activity) {
    activity.exitFullscreenStage();
  }

  public static void runCopySupportInfo(MainActivity activity, String info, DialogInterface d, int w) {
    activity.copySupportInfo(info, d, w);
  }

  public static void runConfigurationThemeChange(MainActivity activity, boolean dark) {
    activity.notifyThemeChange(dark);
  }

  public static boolean blockLongClick(View v) {
    return consumeTouch(v);
  }

  public static void runExitApplication(MainActivity activity, DialogInterface d, int w) {
    activity.exitApplication(d, w);
  }

  public static void runResumeThemeChange(MainActivity activity, boolean dark) {
    activity.notifyThemeResume(dark);
  }

  public static void setOrientationChanged(MainActivity activity, boolean changed) {
    activity._orientationChanged = changed;
  }

  public static void runHideSystemBars(MainActivity activity) {
    activity.hideSystemBars();
  }

  public static void runShowSystemBars(MainActivity activity) {
    activity.showSystemBars();
  }

  /**
   * Returning true marks the long click as consumed, so the WebView's default long-press handling
   * does not run.
   */
  private static boolean consumeTouch(android.view.View v) { return true; }

  /**
   * The dialog arguments are unused; this ends the process the same way the dialog's dismiss
   * listener does.
   */
  private void exitApplication(android.content.DialogInterface d, int w) {
    finishAffinity();
    System.exit(0);
  }

  /**
   * Clipboard failures are ignored, and the process exits whether or not the copy succeeded.
   */
  private void copySupportInfo(String info, android.content.DialogInterface d, int w) {
    try {
      android.content.ClipboardManager cb = (android.content.ClipboardManager)
        getSystemService(android.content.Context.CLIPBOARD_SERVICE);
      if (cb != null) {
        android.content.ClipData cd = android.content.ClipData.newPlainText(decodeString(new byte[]{}, 71), info);
        cb.setPrimaryClip(cd);
        android.widget.Toast.makeText(this, decodeString(new byte[]{}, 71),
          android.widget.Toast.LENGTH_LONG).show();
      }
    } catch (Throwable ignored) {}
    finishAffinity();
    System.exit(0);
  }

  /**
   * Unlocks orientation to the user's choice, restores the bars, then calls the first of three
   * page functions that exists. If none exists, the script does nothing.
   */
  private void exitFullscreenStage() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    showSystemBars();
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().evaluateJavascript(
        "if (typeof window.exitFullscreenStage === 'function') { window.exitFullscreenStage(); } else if (typeof window.toggleVideoFullscreen === 'function') { window.toggleVideoFullscreen(); } else if (typeof window.exitFullscreenOrientation === 'function') { window.exitFullscreenOrientation(); }", null);
    }
  }

  /**
   * The boolean is concatenated into the script as the literal true or false; the page callback
   * runs only if it is defined.
   */
  private void notifyThemeChange(final boolean dark) {
    getBridge().getWebView().evaluateJavascript(
      "if (typeof window.__onNativeSystemThemeChange === 'function') { window.__onNativeSystemThemeChange(" + dark + "); }", null);
  }

  /**
   * Injects the same script as notifyThemeChange and is reached through the resume entry point.
   */
  private void notifyThemeResume(final boolean dark) {
    getBridge().getWebView().evaluateJavascript(
      "if (typeof window.__onNativeSystemThemeChange === 'function') { window.__onNativeSystemThemeChange(" + dark + "); }", null);
  }

  /**
   * Checks the cached value first, then the system-wide configuration, then the activity
   * configuration. Each is used only for a definite YES or NO, and an undefined mode falls through
   * to the next source. If none gives an answer, it defaults to dark.
   */
  public boolean determineSystemDarkMode() {
    if (_cachedIsDark != null) return _cachedIsDark;
    try {
      android.content.res.Configuration sysConfig = android.content.res.Resources.getSystem().getConfiguration();
      int sysNight = sysConfig.uiMode &
        android.content.res.Configuration.UI_MODE_NIGHT_MASK;
      if (sysNight == android.content.res.Configuration.UI_MODE_NIGHT_YES) return true;
      if (sysNight == android.content.res.Configuration.UI_MODE_NIGHT_NO) return false;
    } catch (Throwable ignored) {}
    try {
      android.content.res.Configuration cfg = getResources().getConfiguration();
      int nightMode = cfg.uiMode &
        android.content.res.Configuration.UI_MODE_NIGHT_MASK;
      if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) return true;
      if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_NO) return false;
    } catch (Throwable ignored) {}
    return true;
  }

  /**
   * Intentionally a no-op here.
   */
  public void dismissSplashOverlay() {}

  /**
   * Window hardening is chosen by API level: the API 31 variant on S and up, the legacy one below.
   * It runs before super.onCreate.
   */
  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new WindowHardeningApi31(this)
        : new WindowHardeningLegacy(this)
    ).apply();

    super.onCreate(savedInstanceState);

    try { WebView.setWebContentsDebuggingEnabled(false); } catch (Throwable ignored) {}
    // FLAG_SECURE blocks screenshots and screen recording and blanks the window in the recents
    // view.
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    );
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        WindowManager.LayoutParams p = getWindow().getAttributes();
        WindowAttributesHelper.configure(p);
        getWindow().setAttributes(p);
      } catch (Throwable ignored) {}
    }
    // Hiding overlay windows applies only on API 31 and up; a failure is logged, not rethrown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        OverlayWindowHelper.hideOverlayWindows(getWindow());
      } catch (Throwable t) {
        Log.w(decodeString(new byte[]{}, 71), "setHideOverlayWindows: " + t.getMessage());
      }
    }
    // Cached before checkAccess so the value exists even if a violation dialog appears.
    _cachedIsDark = determineSystemDarkMode();
    // The WebView is still configured after a failed check; the dialog's exit path is what stops
    // use of the app.
    checkAccess();
    configureWebView();
  }

  @Override
  public void onResume() {
    super.onResume();
    checkAccess();
    configureWebView();
    boolean isNowDark = determineSystemDarkMode();
    // Changes are posted to the WebView's message queue so the notifier runs on the UI thread. The
    // third argument is 1 here and 0 in onConfigurationChanged.
    if (_cachedIsDark == null || _cachedIsDark != isNowDark) {
      _cachedIsDark = isNowDark;
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().post(new ThemeChangeNotifier(this, isNowDark, 1));
      }
    }
  }
  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    try {
      // Any mode other than NIGHT_YES, including undefined, counts as light here, unlike the dark
      // default in determineSystemDarkMode.
      boolean isDark = (newConfig.uiMode &
        android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
      _cachedIsDark = isDark;
      if (getBridge() != null && getBridge().getWebView() != null) {
        getBridge().getWebView().post(new ThemeChangeNotifier(this, isDark, 0));
      }
    } catch (Throwable t) {
      Log.w(decodeString(new byte[]{}, 71), "onConfigurationChanged theme: " + t.getMessage());
    }
  }

  @Override
  public void onBackPressed() {
    // The flag is cleared before posting, so a second back press falls through to normal handling.
    if (_orientationChanged) {
      _orientationChanged = false;
      runOnUiThread(new RunnableTask(RunnableTask.EXIT_FULLSCREEN_STAGE, this));
      return;
    }
    super.onBackPressed();
  }

  /**
   * Synchronized so concurrent callers cannot both create the lock, and acquire and release calls
   * happen one at a time.
   */
  public synchronized void setDownloadWakeLock(boolean acquire) {
    try {
      if (acquire) {
        if (_wakeLock == null) {
          PowerManager pm =
            (PowerManager) getSystemService(Context.POWER_SERVICE);
          if (pm != null) {
            _wakeLock = pm.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK,
              "Kestrel:DownloadWakeLock"
            );
            // Not reference counted, so one release frees the lock however many acquires came
            // before it.
            _wakeLock.setReferenceCounted(false);
          }
        }
        if (_wakeLock != null && !_wakeLock.isHeld()) {
          // A timeout of 45 × 60 × 1000 = 2,700,000 ms releases the lock automatically if no
          // release call arrives.
          _wakeLock.acquire(45 * 60 * 1000L); // 45 min safety timeout
        }
      } else {
        if (_wakeLock != null && _wakeLock.isHeld()) {
          _wakeLock.release();
        }
      }
    } catch (Throwable t) {
      Log.w(decodeString(new byte[]{}, 71), "WakeLock: " + t.getMessage());
    }
  }

  @Override
  public void onDestroy() {
    // Releases a held lock so it does not outlive the activity; a failed release is ignored so
    // super.onDestroy still runs.
    if (_wakeLock != null && _wakeLock.isHeld()) {
      try { _wakeLock.release(); } catch (Throwable ignored) {}
    }
    super.onDestroy();
  }

}
