/*
 * Gives each Bluetooth operation a number from 1 to 10 and maps a number back to its constant.
 */
package ca.solreno.app.bt;

import java.util.HashMap;
import java.util.Map;

public enum BluetoothTask {
    CONNECT(1),
    GET_VIN(2),
    PROCESS_VIN(3),
    GET_APP_CONFIG(4),
    SEND_CLAIM_INFO(5),
    INITIALIZE_CRASH_SCAN(6),
    CRASH_SCAN(7),
    DRIVE_CLEAN(8),
    ENHANCED_DIAGNOSTICS(9),
    POST_SCAN_OPERATION(10);

    private  int value;
    /**
     * Filled once by the static block from values(), with autoboxed Integer keys, so valueOf(int)
     * finds a task by boxing the code the same way.
     */
    private static Map map = new HashMap<>();

    private BluetoothTask(int value) {
        this.value = value;
    }

    static {
        for (BluetoothTask task : BluetoothTask.values()) {
            map.put(task.value, task);
        }
    }

    /**
     * Returns null for an unknown code such as 0; this overload is separate from the enum's
     * built-in valueOf(String).
     */
    public static BluetoothTask valueOf(int code) {
        return (BluetoothTask) map.get(code);
    }

    public int getValue() {
        return value;
    }
}
