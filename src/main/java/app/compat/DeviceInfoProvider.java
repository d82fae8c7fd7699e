/*
 * Builds the device facts as one JSON object: ANDROID_ID as hardwareId, manufacturer, model,
 * Android release and the app's versionName.
 */
package app.compat;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import org.json.JSONObject;

/** The device facts that the support ticket shows, as one JSON string. */
public class DeviceInfoProvider {
  private final Context context;

  public DeviceInfoProvider(Context context) { this.context = context; }

  public String getDeviceInfoJson() {
    try {
      return new JSONObject()
        .put("hardwareId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
        .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("androidVersion", Build.VERSION.RELEASE)
        .put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).toString();
    } catch (Exception e) {
      // Any failure, such as the package lookup or a JSON put throwing, yields an empty object
      // instead of partial data, so the caller still gets parseable JSON.
      return "{}";
    }
  }
}
