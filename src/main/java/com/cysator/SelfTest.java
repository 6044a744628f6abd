/*
 * Runs the server-start self-test once the server has started and keeps what it found wrong. The
 * checks (dev/UltraChecks) write one "[SelfTest]" line per check through CysaTor.LOGGER, info when
 * it holds and error when it does not; while they run, the error lines the logger prints are
 * copied off the error stream, and check hands them to /cysator status. The checks are looked up
 * by name, so a build without the dev package starts just the same and reports no findings.
 */
package com.cysator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server-start self-test and its failure lines.
 */
@Mod.EventBusSubscriber(modid = CysaTor.MOD_ID)
public final class SelfTest {

    /** The marker every self-test line starts with. */
    private static final String MARK = "[SelfTest]";

    /** The class that holds the checks. */
    private static final String CHECKS = "com.cysator.dev.UltraChecks";

    /** The server the findings belong to; null until a self-test has run. */
    private static MinecraftServer testedOn;

    /** The failure lines of the last run, without their marker. */
    private static final List<String> FAILURES = new ArrayList<>();

    private SelfTest() {
    }

    /**
     * LOWEST, so the checks see the server after every other start handler (form install,
     * skill registry) has run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) {
        run(event.getServer());
    }

    /**
     * Runs the checks on this server, keeping each error line they log.
     */
    static synchronized void run(MinecraftServer server) {
        FAILURES.clear();
        testedOn = server;
        Class<?> checks;
        try {
            checks = Class.forName(CHECKS);
        } catch (ClassNotFoundException | LinkageError absent) {
            CysaTor.LOGGER.info("{} The self-checks are not part of this build.", MARK);
            return;
        }
        PrintStream err = System.err;
        LineCatcher catcher = new LineCatcher(err);
        System.setErr(new PrintStream(catcher, true, StandardCharsets.UTF_8));
        try {
            checks.getMethod("run", MinecraftServer.class).invoke(null, server);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            FAILURES.add("the self-test stopped: " + cause);
        } finally {
            System.err.flush();
            System.setErr(err);
        }
        FAILURES.addAll(0, catcher.failures);
        CysaTor.LOGGER.info("{} {} finding(s).", MARK, FAILURES.size());
    }

    /**
     * The failure lines of the self-test run on this server, one line per failed check;
     * empty when every check held or none ran.
     */
    public static synchronized Iterable<String> check(MinecraftServer server) {
        if (server == null || server != testedOn) {
            return List.of();
        }
        return new ArrayList<>(FAILURES);
    }

    /**
     * Passes everything on to the real error stream and keeps the error lines that carry the
     * self-test marker.
     */
    private static final class LineCatcher extends OutputStream {
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final List<String> failures = new ArrayList<>();

        LineCatcher(PrintStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) {
            out.write(b);
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                int at = text.indexOf(MARK);
                if (at >= 0 && text.substring(0, at).contains("ERROR")) {
                    failures.add(text.substring(at + MARK.length()).trim());
                }
            } else if (b != '\r') {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            out.flush();
        }
    }
}
