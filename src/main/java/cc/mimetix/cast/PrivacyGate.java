/*
 * Reports privacy consent conservatively: it returns true only when the "state" entry of the
 * "kongcast_privacy" file equals "1", which accept writes when the user agrees.
 */
package cc.mimetix.cast;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyGate {
    private static final String PREFS = "kongcast_privacy";
    private static final String KEY_STATE = "state";
    private static final String STATE_ACCEPTED = "1";

    // 保守判定：异常一律视为未同意
    public static boolean isAccepted(Context ctx) {
        if (ctx == null) return false;
        try {
            SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A missing entry or any other value counts as not accepted.
            return STATE_ACCEPTED.equals(prefs.getString(KEY_STATE, ""));
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 记下用户已同意（ActivationActivity 的隐私确认）。 */
    public static void accept(Context ctx) {
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_STATE, STATE_ACCEPTED).commit();
    }

    private PrivacyGate() {}
}
