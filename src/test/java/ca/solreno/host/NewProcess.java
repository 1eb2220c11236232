package ca.solreno.host;

import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import ca.solreno.app.ui.ApplicationMain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * On a phone each start of the app is a new process. Robolectric gives each test a new
 * application but keeps the classes loaded, so ApplicationMain's static preference files and
 * FileProvider's cached folders would still be those of the first test's application. Call
 * start() first in a test (e.g. in {@code @Before}): it drops both and runs
 * ApplicationMain.onCreate again on this test's application.
 */
public final class NewProcess {

    public static void start() throws ReflectiveOperationException {
        for (Field field : ApplicationMain.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == SharedPreferences.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        RuntimeEnvironment.getApplication().onCreate();
    }
}
