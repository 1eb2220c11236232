/*
 * Static overloads named m each pass their arguments to one platform constructor and return the
 * new object, so callers pick the type by argument types; they share no state.
 */
package androidx.core.graphics;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.database.CursorWindow;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class PathUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Has no body and returns at once.
     */
    public static void m() {
    }

    public static ShortcutInfo.Builder m(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    /**
     * The long is the window size in bytes.
     */
    public static CursorWindow m(String str, long j) {
        return new CursorWindow(str, j);
    }

    /**
     * The int is a packed color combined using the given blend mode.
     */
    public static BlendModeColorFilter m(int i, BlendMode blendMode) {
        return new BlendModeColorFilter(i, blendMode);
    }
}
