/*
 * The start: the stand-in host loads the mod (registries, both config files, both channels, the
 * installers of common setup), logs the player in, and /cysator status answers with the server's
 * status lines, the same under /dmzu.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.form.FormInstaller;

import host.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class StartTest {

    /** The host of this test JVM, shared by every test class. */
    static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    @Test
    void theModStartsAndStatusAnswers() {
        StandInHost host = host();
        assertTrue(host.startReport().contains("loaded mod 'cysator'"), host.startReport());
        Path config = FMLPaths.CONFIGDIR.get();
        assertTrue(Files.isRegularFile(config.resolve("cysator-common.toml")));
        assertTrue(Files.isRegularFile(config.resolve("cysator-client.toml")));
        // the first installer of common setup put the form additions into DMZ's loaded config
        assertTrue(FormInstaller.additionsPresent() && FormInstaller.pricesPresent() && FormInstaller.skillRegistered());

        String status = host.run("/cysator status");
        assertTrue(status.contains("[chat] DMZ Ultra"), status);
        assertTrue(status.contains("Server allows player versus player: true"), status);
        assertTrue(status.contains("Our dimensions: 6 of 6"), status);
        // /dmzu is the same node
        String again = host.run("/dmzu status");
        assertEquals(lines(status, "[chat]"), lines(again, "[chat]"));
    }

    /** The self-checks, run again as at a restart, leave the world's ledgers, seats and records as they were. */
    @Test
    void theSelfChecksLeaveTheWorldsRecordsAsTheyFoundThem() {
        var server = host().player().f_8924_;
        java.util.function.Supplier<String> records = () -> com.cysator.divine.UniverseBalance.get(server).m_7176_(new net.minecraft.nbt.CompoundTag())
                + " " + com.cysator.divine.DestroyerLedger.get(server).snapshot()
                + " " + com.cysator.kai.KaiSeats.get(server).m_7176_(new net.minecraft.nbt.CompoundTag())
                + " " + com.cysator.multiverse.CelestialRewards.Record.of(server).m_7176_(new net.minecraft.nbt.CompoundTag());
        String before = records.get();
        SelfTest.run(server);
        assertEquals(before, records.get());
    }

    /** After the start, Human's race page lists its own form lines, none of the self-checks' scratch lines. */
    @Test
    void theSelfChecksLeaveNoFormLinesOnTheRacePage() {
        host();
        var lines = com.cysator.client.race.RaceFacts.all(java.util.List.of("human")).get("human").forms;
        assertTrue(lines.stream().noneMatch(line -> line.contains("selftest")), lines.toString());
    }

    /** The chat lines from the status title on (earlier tests may leave lines before it). */
    private static long lines(String shown, String kind) {
        return shown.substring(shown.indexOf("[chat] DMZ Ultra")).lines().filter(l -> l.startsWith(kind)).count();
    }
}
