/*
 * Runs real shell commands through GuardedProcess. The checks are that it starts a command again
 * each time it exits, that stop ends both the restarts and a running command, and that a command
 * that can't be launched is logged and tried again. The tests need sh and /proc on the host.
 */
package com.rensavio.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rensavio.Screens;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuardedProcessTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void restartsTheCommandWhenItExitsUntilStopped() throws Exception {
        File runs = folder.newFile();
        // Each run appends "run" and a newline, 4 bytes, so a length of 8 or more means the
        // command ran at least twice.
        GuardedProcess process = new GuardedProcess("counter", "sh", "-c", "echo run >> " + runs);
        process.start();
        Screens.waitFor(() -> runs.length() >= 8);
        process.stop();
        long afterStop = runs.length();
        // A length unchanged 1.5 seconds after stop shows that no run started afterwards.
        Thread.sleep(1500);

        assertTrue(afterStop >= 8);
        assertEquals(afterStop, runs.length());
    }

    @Test
    public void stopEndsARunningCommand() throws Exception {
        File pid = new File(folder.getRoot(), "pid");
        // echo $$ writes the shell's pid, and exec turns that same process into sleep, so the pid
        // written is the one stop must end.
        GuardedProcess process = new GuardedProcess("sleeper", "sh", "-c", "echo $$ > " + pid + "; exec sleep 30");
        process.start();
        Screens.waitFor(() -> pid.length() > 0);
        // /proc/<pid> exists only while that process runs.
        File running = new File("/proc/" + Files.readString(pid.toPath()).trim());
        assertTrue(running.exists());

        process.stop();
        Screens.waitFor(() -> !running.exists());
        assertFalse(running.exists());
    }

    @Test
    public void aCommandThatCannotStartIsLoggedAndTriedAgain() throws Exception {
        GuardedProcess process = new GuardedProcess("missing", folder.getRoot() + "/missing");
        process.start();
        // Two entries under the tag show that the failed launch was tried again; the second is
        // checked for its text.
        Screens.waitFor(() -> ShadowLog.getLogsForTag("GuardedProcess").size() >= 2);
        process.stop();

        assertEquals("unable to run missing", ShadowLog.getLogsForTag("GuardedProcess").get(1).msg);
    }
}
