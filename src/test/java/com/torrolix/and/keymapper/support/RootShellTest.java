package com.torrolix.and.keymapper.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * su is looked up on the PATH the process started with, so each check runs in a JVM of its own.
 */
public class RootShellTest {

    public static void main(String[] args) {
        System.out.print(RootShell.isRootAvailable(true));
    }

    private static String rootCheckWithPath(String path) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), RootShellTest.class.getName());
        builder.environment().put("PATH", path);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return output;
    }

    @Test
    public void rootIsAvailableThroughTheSuOnThePath() throws Exception {
        assertEquals("true", rootCheckWithPath(new File("stubs/bin").getAbsolutePath() + ":/usr/bin:/bin"));
    }

    @Test
    public void noRootWithoutSu() throws Exception {
        assertEquals("false", rootCheckWithPath(Files.createTempDirectory("no-su").toString()));
    }
}
