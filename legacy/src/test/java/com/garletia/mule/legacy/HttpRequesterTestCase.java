package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EEGrizzlyHttpClientFactory's client on a name with three loopback addresses (a hosts file read by the JDK, so the
 * example runs in its own JVM); only 127.0.0.1 has a server, and none at all with "noserve".
 */
public class HttpRequesterTestCase
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<String> run(String hosts, String... args) throws Exception
    {
        File hostsFile = folder.newFile();
        Files.write(hostsFile.toPath(), hosts.getBytes(StandardCharsets.UTF_8));
        String[] command = new String[] {System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hostsFile,
            "-cp", System.getProperty("java.class.path"), "com.garletia.mule.legacy.example.HttpRoundRobinExample"};
        List<String> all = new java.util.ArrayList<>(Arrays.asList(command));
        all.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(all).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return Arrays.asList(output.split("\n"));
    }

    @Test
    public void requestsStartOnSuccessiveAddressesAndRetryTheOthers() throws Exception
    {
        List<String> out = run("127.0.0.2 rr.test\n127.0.0.1 rr.test\n127.0.0.3 rr.test\n", "rr.test", "4", "serve");
        // each request starts one address further on; the ones that start on 127.0.0.2 or .3 are retried until .1 answers
        assertTrue(out.toString(), out.contains("order [rr.test/127.0.0.2, rr.test/127.0.0.1, rr.test/127.0.0.3]"));
        assertTrue(out.toString(), out.contains("order [rr.test/127.0.0.1, rr.test/127.0.0.3, rr.test/127.0.0.2]"));
        assertTrue(out.toString(), out.contains("order [rr.test/127.0.0.3, rr.test/127.0.0.2, rr.test/127.0.0.1]"));
        for (int i = 1; i <= 4; i++)
        {
            assertTrue(out.toString(), out.contains("request " + i + ": 200 hello from 127.0.0.1"));
        }
    }

    @Test
    public void lastConnectFailureIsThrownWhenNoAddressAnswers() throws Exception
    {
        List<String> out = run("127.0.0.2 down.test\n127.0.0.1 down.test\n127.0.0.3 down.test\n", "down.test", "2", "noserve");
        assertTrue(out.toString(), out.contains("request 1: failed java.net.ConnectException"));
        assertTrue(out.toString(), out.contains("request 2: failed java.net.ConnectException"));
    }
}
