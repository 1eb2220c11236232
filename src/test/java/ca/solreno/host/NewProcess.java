package ca.solreno.host;

import android.content.SharedPreferences;

import ca.solreno.app.ui.ApplicationMain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;

/**
 * On a phone each start of the app is a new process. Robolectric gives each test a new
 * application but keeps the app's classes loaded, so ApplicationMain's static preference files
 * would still be those of the first test's application. Call start() first in a test (e.g. in
 * {@code @Before}): it drops them and runs ApplicationMain.onCreate again on this test's
 * application.
 */
public final class NewProcess {

    public static void start() throws IllegalAccessException {
        for (Field field : ApplicationMain.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == SharedPreferences.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        RuntimeEnvironment.getApplication().onCreate();
    }
}
