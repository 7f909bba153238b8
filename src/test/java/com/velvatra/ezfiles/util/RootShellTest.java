/*
 * Runs RootShellUtils.RootShell.execute on a plain sh process whose three streams are set into the
 * shell's fields, with a command that writes 80 lines of 1003 bytes each ('+ ', 1000 x's, newline)
 * to stderr before printing done to stdout. execute runs on its own thread through a FutureTask,
 * so a hang fails the test after 30 seconds instead of blocking it. The result must be the single
 * line done.
 */
package com.velvatra.ezfiles.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The shared root shell's command runs, here on a plain shell in su's place. */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    @Test
    public void moreErrorOutputThanAPipeHoldsStillEndsTheCommand() throws Exception {
        Process sh = new ProcessBuilder("sh").start();
        RootShellUtils.RootShell shell = new RootShellUtils.RootShell();
        shell.stdin = new DataOutputStream(sh.getOutputStream());
        shell.stdout = new BufferedReader(new InputStreamReader(sh.getInputStream()));
        shell.stderr = new BufferedReader(new InputStreamReader(sh.getErrorStream()));
        // 80 KB of trace lines (a '+' line is no failure) before the command's output
        String command = "line=$(printf '%1000s' | tr ' ' x); i=0; while [ $i -lt 80 ]; do echo \"+ $line\" >&2; i=$((i+1)); done; echo done";
        FutureTask<ArrayList<String>> run = new FutureTask<>(() -> shell.execute(command));
        new Thread(run).start();
        try {
            assertEquals(Collections.singletonList("done"), run.get(30, TimeUnit.SECONDS));
        } finally {
            // The sh process is destroyed in finally, so it ends even after a timeout.
            sh.destroy();
        }
    }
}
