package net.android.tunneling;

import android.util.Log;

/**
 * Stand-in for the app's native helper on a phone. The commands it is given are the phone's own
 * (kill, pkill, rm and the VPN daemons), so this one logs each and runs nothing.
 */
public class System {
    private static final String TAG = "NativeSystem";

    public static void exec(String command) {
        Log.i(TAG, "exec " + command);
    }

    public static void jniclose(int fd) {
        Log.i(TAG, "jniclose " + fd);
    }
}
