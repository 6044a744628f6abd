/*
 * Keeps the timeline of a recorded audit run. A screen recorder outside the game films the run;
 * this class writes, next to it, when each step began and where each shot would have been taken,
 * so the film can be cut at those marks. It switches itself on when the cysator.auditRecord
 * system property is set to a file name (or to true, which picks audit/recording.txt in the game
 * directory). ScreenAudit turns shots into marks while it is active and keeps the filmed
 * player's main hand empty. Each mark is one line: the milliseconds since the first mark, the
 * client tick count, and the text. finish closes the file and logs where it is.
 */
package com.cysator.dev;

import com.cysator.CysaTor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * The timeline of a filmed audit run: one line per step and per shot, timed from the first
 * mark. Off unless the {@code cysator.auditRecord} system property is set.
 */
public final class Recorder {

    /**
     * Read once when the class loads. Empty or "false" leaves the recorder off; "true" writes to
     * audit/recording.txt in the game directory, any other value is taken as the file's path.
     */
    private static final String TARGET = System.getProperty("cysator.auditRecord", "").trim();

    /** The open timeline, from the first mark until finish. */
    private static PrintWriter out;
    /** The file the timeline goes to, once it is open. */
    private static File file;
    /** When the first mark was made, in milliseconds. */
    private static long started;
    /** Client ticks counted at the first mark; marks carry the ticks since. */
    private static long firstTick;
    /** Set by finish, so marks that come after it are dropped. */
    private static boolean finished;

    private Recorder() {}

    /** Whether this run is being recorded: the property names a file, and finish has not run. */
    public static boolean active() {
        return !finished && !TARGET.isEmpty() && !TARGET.equalsIgnoreCase("false");
    }

    /**
     * Adds one line to the timeline, for example "step 5 -> hair_03 in 14 ticks" or
     * "shot hair_03". The file is opened by the first mark. Does nothing while inactive.
     */
    public static synchronized void mark(String what) {
        if (!active()) return;
        long now = System.currentTimeMillis();
        long tick = ticks();
        if (out == null) {
            file = TARGET.equalsIgnoreCase("true")
                    ? new File(new File(Minecraft.m_91087_().f_91069_, "audit"), "recording.txt")
                    : new File(TARGET);
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException failure) {
                // Without a file there is nothing to record into; the run goes on as unrecorded.
                CysaTor.LOGGER.error("[Audit] the recording's timeline {} cannot be written: {}", file, failure.toString());
                finished = true;
                return;
            }
            started = now;
            firstTick = tick;
            CysaTor.LOGGER.info("[Audit] recording: the timeline goes to {}", file.getAbsolutePath());
        }
        out.println(String.format(Locale.ROOT, "%9.2f s  tick %6d  %s", (now - started) / 1000.0, tick - firstTick, what));
        out.flush();
    }

    /** Ends the recording: the timeline is closed and its place logged. */
    public static synchronized void finish() {
        if (finished) return;
        finished = true;
        if (out == null) return;
        out.close();
        out = null;
        CysaTor.LOGGER.info("[Audit] recording done - timeline in {}", file.getAbsolutePath());
    }

    /** The client's tick count, taken from the local player's age; 0 before there is one. */
    private static long ticks() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? 0 : mc.f_91074_.f_19797_;
    }
}
