package app.compat;

import android.content.Context;
import android.content.SharedPreferences;

/** The licence token, the licence server's last answer on it and recorded violations, in one preferences file. */
public final class TokenStore {
  /**
   * volatile so a token written from the JavaScript bridge thread is seen by readers on other
   * threads.
   */
  private static volatile String localToken;

  static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("licence", Context.MODE_PRIVATE); }

  public static String getStoredToken(Context ctx) { return prefs(ctx).getString("token", null); }

  public static String getLocalToken() { return localToken; }

  /** Keeps the token the page hands over after sign-in; a blank one clears it. */
  public static void setToken(Context ctx, String token) {
    localToken = token == null || token.trim().isEmpty() ? null : token.trim();
    // A new token drops the previous token's verdict and validity, so an old answer never applies
    // to it. putString with null removes the key.
    prefs(ctx).edit().putString("token", localToken).remove("verdict").remove("validUntil").apply();
  }

  /** Keeps the server's answer: an acceptance's offline validity, or a refusal's verdict. */
  static void keepAnswer(Context ctx, boolean valid, long validUntil, String verdict) {
    SharedPreferences.Editor e = prefs(ctx).edit();
    // Acceptance and refusal exclude each other: each removes the other's key.
    if (valid) e.putLong("validUntil", validUntil).remove("verdict");
    else e.remove("validUntil").putString("verdict", verdict);
    e.apply();
  }

  public static String checkStolen(Context ctx) { return check(ctx, "stolen"); }

  public static String checkBlocked(Context ctx) { return check(ctx, "blocked"); }

  public static String checkBanned(Context ctx) { return check(ctx, "banned"); }

  private static String check(Context ctx, String verdict) {
    // Gives the stored token only on an exact verdict match. With no verdict or no token, it gives
    // null.
    return verdict.equals(prefs(ctx).getString("verdict", null)) ? getStoredToken(ctx) : null;
  }

  public static void recordViolation(Context ctx, String code, String token) {
    // Only the latest violation is kept; each call overwrites all three keys.
    prefs(ctx).edit().putString("violationCode", code).putString("violationToken", token)
      .putLong("violationTime", System.currentTimeMillis()).apply();
  }
}
