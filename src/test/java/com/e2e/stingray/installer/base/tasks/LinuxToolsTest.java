/*
 * Runs the two firewall-opening calls of LinuxTools in a child JVM inside a new network namespace,
 * then lists that namespace's iptables rules and expects an incoming and an outgoing TCP rule for
 * ports 27017 and 61616.
 */
package com.e2e.stingray.installer.base.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.installer.base.util.FileUtil;

import org.junit.Test;

public class LinuxToolsTest {

    public static void main(String[] args) throws Exception {
        LinuxTools.openMongoIptablesFirewall();
        LinuxTools.openMqIptablesFirewall();
    }

    /** The rules go into a network namespace of the test's own, so the machine's firewall is untouched. */
    @Test
    public void firewallOpensTheMongoAndActiveMqPorts() throws Exception {
        String java = FileUtil.path(System.getProperty("java.home"), "bin", "java");
        // The JVM path, classpath and class name arrive as $0, $1 and $2, so sh needs no quoting
        // for them; iptables -S runs only if main exited with 0.
        Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", "\"$0\" -cp \"$1\" \"$2\" && iptables -S",
                java, System.getProperty("java.class.path"), LinuxToolsTest.class.getName())
                .redirectErrorStream(true).start();
        String out = FileUtil.readFileFully(p.getInputStream());
        assertEquals(out, 0, p.waitFor());
        for (String port : new String[] {"27017", "61616"}) {
            assertTrue(out, out.contains("-A INPUT -p tcp -m tcp --dport " + port + " -m state --state NEW,ESTABLISHED -j ACCEPT"));
            assertTrue(out, out.contains("-A OUTPUT -p tcp -m tcp --sport " + port + " -m state --state ESTABLISHED -j ACCEPT"));
        }
    }
}
