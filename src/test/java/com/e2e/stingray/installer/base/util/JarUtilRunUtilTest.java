/*
 * Checks that JarUtil.unzip refuses entries that resolve outside the target folder, and how
 * RunUtil masks registered sensitive arguments, reports failures and drains output.
 */
package com.e2e.stingray.installer.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUtilRunUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File target = tmp.newFolder("app");
        File sibling = new File(tmp.getRoot(), "app2");
        // The second name resolves into the sibling app2, whose path string starts with the
        // target's own, so a plain string-prefix comparison of paths would accept it.
        for (String name : new String[] {"../evil.txt", "../app2/evil.txt"}) {
            File zip = tmp.newFile();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
                out.putNextEntry(new ZipEntry("ok/good.txt"));
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
            try {
                JarUtil.unzip(zip, target);
                throw new AssertionError(name + " was extracted");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("outside"));
            }
        }
        // Entries before the rejected one stay extracted.
        assertTrue(new File(target, "ok/good.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(sibling.exists());
    }

    @Test
    public void sensitiveArgumentsAreMasked() throws Exception {
        RunUtil.addSensitiveParam("hunter2");
        // Only the exact registered value is masked; hunter, a prefix of it, stays visible.
        assertEquals("mongo --password ***** --user hunter", RunUtil.getSanitizedCommand("mongo", "--password", "hunter2", "--user", "hunter"));
        assertEquals("ok", RunUtil.run(false, null, "sh", "-c", "echo ok").trim());
        try {
            RunUtil.runProcess("sh", "-c", "exit 3", "hunter2");
            throw new AssertionError("a failing command passed");
        } catch (RuntimeException e) {
            assertEquals("sh -c exit 3 ***** failed, return code:3", e.getMessage());
        }
        // With known problem passed, exit code 1 is expected to give back the output instead of
        // throwing.
        assertEquals("known problem", RunUtil.run(false, "known problem", null, "sh", "-c", "echo known problem; exit 1").trim());
    }

    @Test(timeout = 30000)
    public void runIgnoreOutputReturnsAfterALargeOutput() throws Exception {
        // A million bytes fill the pipe unless it is drained; the child would then block and never
        // exit, and the 30-second timeout turns that into a failure.
        assertEquals(3, RunUtil.runIgnoreOutput("sh", "-c", "head -c 1000000 /dev/zero; exit 3"));
    }
}
