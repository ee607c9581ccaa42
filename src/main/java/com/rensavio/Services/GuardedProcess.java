/*
 * Each start launches one watcher thread named after the process; it merges stderr into stdout,
 * logs every output line under that name, logs the exit code, then sleeps RESTART_DELAY ms before
 * launching again. stop clears the running flag, interrupts the thread so a sleep or wait ends
 * early, and destroys the current process so the reader reaches end of stream.
 */
package com.rensavio.Services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command as a child process on a thread of its own, and starts it again whenever it exits,
 * after a pause, until stop().
 */
public class GuardedProcess {
    private static final String TAG = "GuardedProcess";
    private static final long RESTART_DELAY = 1000;

    private final String mName;
    private final String[] mCommand;
    /**
     * Volatile because stop writes these on the caller's thread while the watcher thread reads
     * them.
     */
    private volatile boolean mRunning;
    private volatile Process mProcess;
    private Thread mThread;

    public GuardedProcess(String name, String... command) {
        mName = name;
        mCommand = command;
    }

    public void start() {
        mRunning = true;
        mThread = new Thread(() -> {
            while (mRunning) {
                try {
                    mProcess = new ProcessBuilder(mCommand).redirectErrorStream(true).start();
                    // A stop that arrives while the process is launching would otherwise leave the
                    // new process running.
                    if (!mRunning)
                        mProcess.destroy();
                    BufferedReader output = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                    // Reading to end of stream also keeps the child's output pipe from filling and
                    // blocking it.
                    for (String line = output.readLine(); line != null; line = output.readLine())
                        Log.d(TAG, mName + ": " + line);
                    Log.w(TAG, mName + " exited with " + mProcess.waitFor());
                } catch (IOException e) {
                    // A launch failure does not end the loop; the next attempt follows after the
                    // delay.
                    Log.e(TAG, "unable to run " + mName, e);
                } catch (InterruptedException e) {
                    // An interrupt, as sent by stop, ends the loop for good.
                    break;
                }
                try {
                    Thread.sleep(RESTART_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, mName);
        mThread.start();
    }

    public void stop() {
        mRunning = false;
        if (mThread != null)
            mThread.interrupt();
        if (mProcess != null)
            mProcess.destroy();
    }
}
