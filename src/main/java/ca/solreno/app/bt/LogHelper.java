/*
 * Writes a debug log line with a fixed tag plus the current process and thread ids, so messages
 * from different threads can be told apart.
 */
package ca.solreno.app.bt;

import android.util.Log;

public class LogHelper {
    public static void Log(String message)
    {
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();
        Log.d("Logger:", message + " PID=" + pid + " tid = " + tid);
    }
}
