/*
 * Runs one blocking licence check. It posts the current token and the device ID as JSON to the
 * licence_url resource and stores the reply through TokenStore.keepAnswer. It reports back through
 * the caller's one-element arrays, with result[0] holding the server's valid flag.
 */
package app.compat;

import android.content.Context;
import com.valrovel.student.R;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/** Asks the licence server about the token and this device; done[0] is set only when it answered. */
public class TokenValidationTask implements Runnable {
  private final String deviceId;
  private final boolean[] done, result;
  private final Context ctx;

  public TokenValidationTask(String deviceId, boolean[] done, Context ctx, boolean[] result) {
    this.deviceId = deviceId; this.done = done; this.ctx = ctx; this.result = result;
  }

  @Override
  public void run() {
    // The token the page handed over in this process comes first; the stored token covers a fresh
    // process.
    String token = TokenStore.getLocalToken();
    if (token == null) token = TokenStore.getStoredToken(ctx);
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(ctx.getString(R.string.licence_url)).openConnection();
      // Two-second connect and read limits bound the wait; a timeout falls into the catch and
      // leaves done[0] false.
      c.setConnectTimeout(2000);
      c.setReadTimeout(2000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(new JSONObject().put("token", token).put("deviceId", deviceId).toString().getBytes(StandardCharsets.UTF_8));
      }
      JSONObject answer;
      // Status 400 or above reads the error body, so a refusal sent with an error status is still
      // parsed and kept.
      try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
        answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      // A missing valid field counts as false. For example, {"valid":false} keeps no verdict and
      // clears validUntil, so LicenseValidator then finds no offline validity.
      boolean valid = answer.optBoolean("valid");
      TokenStore.keepAnswer(ctx, valid, answer.optLong("validUntil"), answer.optString("verdict", null));
      result[0] = valid;
      done[0] = true;
    } catch (Exception e) {
      android.util.Log.i("TokenValidationTask", "licence server did not answer: " + e);
    }
  }
}
