/*
 * Typed getters and setters over the private "reader" preferences file, each keyed by a fixed
 * string. Defaults come from resources or the current font scale. The grade offset is clamped to a
 * range taken from resources. Setters use apply, so writes are asynchronous.
 */
package app.reader;

import android.content.Context;
import android.content.SharedPreferences;

import uk.nimbl.hackneyvs.R;

public final class ReaderPrefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    public static void setNeedsSoftResetCleanup(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("needs-soft-reset-cleanup", value).apply();
    }

    public static void setAppVersion(Context context, int version) {
        getPrefs(context).edit().putInt("app-version", version).apply();
    }

    /**
     * Returns the stored override if one was set with setMobapiEndpoint, otherwise the base URL
     * from resources.
     */
    public static String getMobapiEndpoint(Context context) {
        String endpoint = context.getString(R.string.mobapi_base_url);
        return getPrefs(context).getString("mobapi-endpoint", endpoint);
    }

    public static void setMobapiEndpoint(Context context, String url) {
        getPrefs(context).edit().putString("mobapi-endpoint", url).apply();
    }

    /**
     * Both timestamps share one clock reading. The partial-sync time is always updated, and the
     * full-sync time only when fullSync is true.
     */
    public static void recordSyncTime(Context context, boolean fullSync) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("tracking-part-sync", now);
        if (fullSync)
            editor.putLong("tracking-full-sync", now);
        editor.apply();
    }

    public static void setHaveOfferedWelcomeVideo(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("have-offered-welcome-video", value).apply();
    }

    public static void setWelcomeVideo(Context context, String href, String title) {
        getPrefs(context).edit()
                .putString("welcome-video-url", href)
                .putString("welcome-video-title", title)
                .apply();
    }

    public static String getWelcomeVideoUrl(Context context) {
        return getPrefs(context).getString("welcome-video-url", null);
    }

    public static String getFeedbackUrl(Context context) {
        return getPrefs(context).getString("feedback-url", null);
    }

    /**
     * A value stored under "auth-token" that is not a String throws ClassCastException, which is
     * reported as no token.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        if (prefs == null) return null;
        try {
            return prefs.getString("auth-token", null);
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    public static int getGradeOffset(Context context) {
        return getGradeOffsetClamped(getPrefs(context), context);
    }

    /**
     * Defaults to the font-scale bucket, then clamps to [-limit, limit]. With limit 2, a stored 5
     * returns 2 and -3 returns -2. If the stored value is not an int, the bucket is returned
     * unclamped.
     */
    public static int getGradeOffsetClamped(SharedPreferences prefs, Context context) {
        try {
            int limit = context.getResources().getInteger(R.integer.pager_grade_semi_range);
            int value = prefs.getInt("grade-offset", getFontScaleBucket(context));
            int min = -limit;
            if (value < min) {
                return min;
            } else if (value > limit) {
                return limit;
            } else {
                return value;
            }
        } catch (ClassCastException ignored) {
            return getFontScaleBucket(context);
        }
    }

    /**
     * Maps the system font scale to five steps, -2 to 2. For example, 0.85 gives -2, 0.95 gives
     * -1, 1.0 gives 0, 1.2 gives 1 and 1.5 gives 2.
     */
    public static int getFontScaleBucket(Context context) {
        double scale = context.getResources().getConfiguration().fontScale;
        if (scale < 0.9) {
            return -2;
        } else if (scale < 0.99) {
            return -1;
        } else if (scale > 1.4) {
            return 2;
        } else if (scale > 1.1) {
            return 1;
        } else {
            return 0;
        }
    }
}
