package app.compat;

import android.content.Context;

public final class LicenseValidator {
  /** True only for a stored token whose offline validity, granted by an earlier acceptance, has not run out. */
  public static boolean hasValidOfflineToken(Context ctx) {
    // A missing validUntil reads as 0, which is always expired; setToken clears it.
    return TokenStore.getStoredToken(ctx) != null && System.currentTimeMillis() < TokenStore.prefs(ctx).getLong("validUntil", 0);
  }
}
