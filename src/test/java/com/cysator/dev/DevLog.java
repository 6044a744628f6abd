/*
 * Test support for the dev area: the shared stand-in host, and runs a piece of work while copying the error stream (where the
 * mod's logger writes) and hands back the lines that carry a marker, such as "[SelfTest]".
 */
package com.cysator.dev;

import host.StandInHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** The log lines a piece of work wrote. */
final class DevLog {
    private DevLog() {
    }

    /** The host of this test JVM, shared by every test class (started by the first that asks). */
    static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    /** Runs the work and returns the logged lines that contain the marker. */
    static List<String> lines(String marker, Runnable work) {
        PrintStream err = System.err;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setErr(new PrintStream(copy, true, StandardCharsets.UTF_8));
        try {
            work.run();
        } finally {
            System.err.flush();
            System.setErr(err);
        }
        return copy.toString(StandardCharsets.UTF_8).lines().filter(line -> line.contains(marker)).toList();
    }
}
