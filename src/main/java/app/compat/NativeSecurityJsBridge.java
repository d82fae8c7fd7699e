package app.compat;

import android.webkit.JavascriptInterface;
import com.valrovel.student.MainActivity;

/** What the page calls on the security side: the device facts, and the licence token after sign-in. */
public class NativeSecurityJsBridge {
  private final MainActivity activity;
  private final DeviceInfoProvider provider;

  public NativeSecurityJsBridge(MainActivity activity, DeviceInfoProvider provider) { this.activity = activity; this.provider = provider; }

  /**
   * Runs on the JavaScript bridge thread, not the UI thread.
   */
  @JavascriptInterface
  public String getDeviceInfo() { return provider.getDeviceInfoJson(); }

  /**
   * The token is trimmed, and a blank or null one clears it. Either way, any earlier server answer
   * is dropped.
   */
  @JavascriptInterface
  public void setToken(String token) { TokenStore.setToken(activity, token); }
}
