/*
 * Robolectric tests that start MainActivity and check its window flags, WebView bridges, theme and
 * back handling, system bars, wake lock, device info and licence flow. Each test starts with a
 * fixed ANDROID_ID and a cleared token. Tests that need a licence server bind a local HTTP server
 * on port 8765, and tearDown stops it. Several licence tests set a token through the page bridge
 * on one activity and then start a second one, so its start-up check sees the stored token. They
 * read the outcome from the latest alert dialog.
 */
package com.valrovel.student;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import app.compat.AppJavascriptInterface;
import app.compat.NativeSecurityJsBridge;
import app.compat.TokenStore;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.security.Permission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The application context reaches the same "licence" preferences file the activity writes, so
   * tests can read what it stored.
   */
  private final Context ctx = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void setUp() {
    Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "hw-4711");
    // localToken is static and outlives each test's activity, so without this a token from one
    // test would carry into the next.
    TokenStore.setToken(ctx, null);
  }

  @After
  public void tearDown() {
    // Frees port 8765 for the next test; server stays null when a test started none.
    if (server != null) server.stop(0);
  }

  /**
   * setup() drives create, start, postCreate, resume and visible, so the start-up checks have run
   * on return.
   */
  private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  private static WebView webView(MainActivity a) { return a.getBridge().getWebView(); }

  private static NativeSecurityJsBridge page(MainActivity a) {
    // The test expects the security bridge to be registered under an empty interface name; a null
    // or failed cast here means that has changed.
    return (NativeSecurityJsBridge) shadowOf(webView(a)).getJavascriptInterface("");
  }

  private void answer(String json) throws Exception {
    // Answers every path with the given JSON and status 200, including the path a licence request
    // uses.
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/", x -> { byte[] b = json.getBytes(); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
    server.start();
  }

  private static String dialogMessage() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // This is null when there is no dialog or the latest one is not showing, so assertNull proves
    // that no dialog is up.
    return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
  }

  @Test
  public void startsSecuredWithTheBridgeAndNoDialogWithoutToken() {
    MainActivity a = start();
    // Masks out FLAG_SECURE alone, so other window flags do not affect the check.
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, a.getWindow().getAttributes().layoutInDisplayCutoutMode);
    assertEquals("http://localhost", webView(a).getUrl());
    assertNotNull(shadowOf(webView(a)).getOnLongClickListener());
    assertNotNull(page(a));
    // With the token cleared in setUp, start must show no dialog.
    assertNull(dialogMessage());
  }

  @Test
  public void webViewBlocksLongClicks() {
    WebView wv = webView(start());
    // Returning true consumes the long click, so the WebView's own long-press handling does not
    // run.
    assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
  }

  @Test
  public void nightConfigurationChangeTellsThePage() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    Configuration night = new Configuration(c.get().getResources().getConfiguration());
    // The whole uiMode is replaced by night on plus the normal UI type.
    night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
    c.configurationChange(night);
    // Drains queued main-thread work so any posted theme notification has run before the evaluated
    // JavaScript is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(webView(c.get())).getLastEvaluatedJavascript().contains("__onNativeSystemThemeChange(true)"));
  }

  @Test
  public void backLeavesTheFullscreenStageFirst() {
    MainActivity a = start();
    // With the orientation flag set, the first back press must ask the page to leave the stage and
    // restore the user orientation instead of finishing; the second must then finish.
    new AppJavascriptInterface(a).setOrientationChanged(true);
    a.onBackPressed();
    assertTrue(shadowOf(webView(a)).getLastEvaluatedJavascript().contains("window.exitFullscreenStage()"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void pageHidesTheSystemBars() {
    MainActivity a = start();
    new AppJavascriptInterface(a).hideSystemBars();
    shadowOf(Looper.getMainLooper()).idle();
    // Black status bar and swipe-to-show behaviour are the visible results of hiding the bars.
    assertEquals(Color.BLACK, a.getWindow().getStatusBarColor());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a.getWindow().getInsetsController().getSystemBarsBehavior());
  }

  @Test
  public void downloadWakeLockIsHeldAndReleased() {
    AppJavascriptInterface app = new AppJavascriptInterface(start());
    app.setDownloadWakeLock(true);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    app.setDownloadWakeLock(false);
    // The same lock object must be released, not merely replaced by a new one.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void pageGetsTheDeviceInfo() {
    String info = page(start()).getDeviceInfo();
    // The expected appVersion must match the app's versionName; info is passed as the failure
    // message so the actual JSON is shown.
    assertTrue(info, info.contains("\"hardwareId\":\"hw-4711\"") && info.contains("\"appVersion\":\"2.0.1\""));
  }

  @Test
  public void tokenRefusedByTheLicenceServerShowsTheDialogOnResume() throws Exception {
    // This server answers {"valid":false} on /licence for every token.
    server = licence.LicenceServer.start(8765);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(dialogMessage());
    page(c.get()).setToken("tok-1");
    // Pausing and resuming after the token is set makes the resume check see it; the refusal must
    // bring up the dialog with the hardware ID.
    c.pause().resume();
    assertTrue(dialogMessage().contains("Hardware ID: hw-4711"));
    // Mode 0 is MODE_PRIVATE; the refused token must be recorded as the violation token.
    assertEquals("tok-1", ctx.getSharedPreferences("licence", 0).getString("violationToken", null));
  }

  @Test
  public void noServerAndNoOfflineValidityShowsTheDialog() {
    // No server listens on port 8765 here, so the check fails. With no offline validity stored,
    // the second start must still show the dialog.
    page(start()).setToken("tok-2");
    start();
    assertNotNull(dialogMessage());
  }

  @Test
  public void keptStolenVerdictShowsTheDialogAtStart() throws Exception {
    answer("{\"valid\":false,\"verdict\":\"stolen\"}");
    page(start()).setToken("tok-3");
    start();
    // keepAnswer stored the verdict "stolen", so checkStolen returns the stored token while
    // checkBanned, looking for "banned", returns null.
    assertEquals("tok-3", TokenStore.checkStolen(ctx));
    assertNull(TokenStore.checkBanned(ctx));
    assertNotNull(dialogMessage());
  }

  @Test
  public void blankTokenFromThePageClearsIt() {
    NativeSecurityJsBridge p = page(start());
    p.setToken("tok-4");
    // Whitespace only trims to empty and clears the token, so the next start has nothing to check.
    p.setToken("  ");
    start();
    assertNull(dialogMessage());
  }

  @Test
  public void dialogButtonsCopyTheTicketAndEndTheApp() {
    page(start()).setToken("tok-5");
    MainActivity a = start();
    SecurityManager before = System.getSecurityManager();
    // Allowing everything but exit turns System.exit into a catchable SecurityException, so the
    // JVM keeps running.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(Looper.getMainLooper()).idle();
      d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // The positive button's exit runs as a queued task, so the next task must throw the exit
      // exception; the activity is finishing by then.
      assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).runOneTask());
      assertTrue(a.isFinishing());
      d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      // Each exit attempt throws out of idle and can leave later tasks queued, so the queue is
      // drained up to three times.
      for (int i = 0; i < 3; i++) try { shadowOf(Looper.getMainLooper()).idle(); } catch (SecurityException exited) {}
      ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
      // The clipboard text uses the padded "Hardware ID   :" layout, unlike the dialog's "Hardware
      // ID:".
      assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("Hardware ID   : hw-4711"));
    } finally {
      // Restores the previous manager so later tests are not blocked from exiting.
      System.setSecurityManager(before);
    }
  }
}
