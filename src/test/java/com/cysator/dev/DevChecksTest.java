/*
 * The self-checks of the dev area, each run on the started server as UltraChecks runs it at
 * server start, and the rules the screen audit's recording and the restyle's mixin list rest on.
 * A check may report findings where a stand-in is plain (no renderer, no world generation) or a
 * resource is not shipped yet; what every check must do is run through and write its line.
 */
package com.cysator.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DevChecksTest {

    /** Runs one check class's run as UltraChecks calls it and returns its [SelfTest] lines. */
    private static List<String> check(String name) {
        MinecraftServer server = DevLog.host().server();
        return DevLog.lines("[SelfTest]", () -> {
            try {
                Class<?> checks = Class.forName("com.cysator.dev." + name);
                Method run = null;
                for (Method m : checks.getMethods()) {
                    if (m.getName().equals("run")) run = m;
                }
                Class<?>[] takes = run.getParameterTypes();
                run.invoke(null, takes.length == 0 ? new Object[0]
                        : new Object[] {takes[0] == ServerLevel.class ? server.m_129783_() : server});
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(name + " did not run through", e);
            }
        });
    }

    /** The self-test half of each audit/check pair: it runs through and writes its line. */
    @ParameterizedTest
    @ValueSource(strings = {"AngelChecks", "StaffChecks", "BlackHoleChecks", "TravelChecks", "CutChecks",
        "SceneChecks", "ConquestChecks", "DestroyerChecks", "DomainChecks", "KaiChecks", "VegetaChecks",
        "EndChecks", "SpaceChecks", "DmzLookChecks", "MenusChecks", "HudChecks", "JournalChecks", "GuideChecks",
        "TreeChecks", "SagaChecks", "FormsChecks", "FormAccessChecks", "TestCommandChecks", "VfxChecks", "ScaleChecks"})
    void eachSelfCheckWritesItsLine(String name) {
        List<String> said = check(name);
        assertFalse(said.isEmpty(), name + " wrote no [SelfTest] line");
        assertTrue(said.stream().noneMatch(l -> l.contains("could not be exercised")), said.toString());
    }

    /** Planet Vegeta's world spans 0 to 256 with its site's ground at 72, as its dimension's data has it. */
    @Test
    void vegetasSiteIsLevelAt72() {
        String line = check("VegetaChecks").get(0);
        assertFalse(line.contains("the world is built from") || line.contains(", not 72"), line);
    }

    /** The ring's sand that Vegeta's capital lays, read back by name, is the game's sand block. */
    @Test
    void vegetasThroneAndRingSandStandInTheWorld() {
        String line = check("VegetaChecks").get(0);
        assertFalse(line.contains("the throne's dais or the ring's sand"), line);
    }

    /** DragonMineZ' completed hold asks a form's trigger item and takes it, as the one press does. */
    @Test
    void theCompletedHoldAsksAndTakesTheTriggerItem() {
        String line = String.join("\n", check("SceneChecks"));
        assertFalse(line.contains("the trigger item"), line);
    }

    /** The conquest self-test runs a live campaign through to its claim and holds. */
    @Test
    void theConquestCampaignHolds() {
        List<String> said = check("ConquestChecks");
        assertEquals(1, said.size(), said.toString());
        assertTrue(said.get(0).contains("INFO") && said.get(0).contains("its claim ended it"), said.get(0));
    }

    /** The black-hole self-test: the script, the wire and the rules of a fall hold; only resources may be missing. */
    @Test
    void theBlackHoleFallHoldsApartFromItsResources() {
        List<String> said = check("BlackHoleChecks");
        assertEquals(1, said.size(), said.toString());
        String line = said.get(0);
        if (line.contains("ERROR")) {
            String found = line.substring(line.indexOf('[', line.indexOf("fall:")) + 1, line.lastIndexOf(']'));
            for (String problem : found.split(", (?=the |sounds)")) {
                assertTrue(problem.contains("missing") || problem.contains("silent") || problem.contains("sounds.json"), problem);
            }
        } else {
            assertTrue(line.contains("its jump set them down 3.0 radii from the world"), line);
        }
    }

    /** The restyle's and Noea's mixins the checks expect are listed for the client and present. */
    @Test
    void theRestyleMixinsAreListedAndPresent() {
        List<String> problems = new ArrayList<>();
        DmzLookChecks.check(problems, false);
        for (String mixin : new String[] {"DmzLookBlitMixin", "DmzLookFormsTreeMixin", "DmzLookSliderMixin"}) {
            assertTrue(problems.stream().noneMatch(p -> p.startsWith(mixin + " is not listed")
                    || p.equals("mixin class " + mixin + " is missing") || p.startsWith(mixin + " names no target")), problems.toString());
        }
        String menus = String.join("\n", check("MenusChecks"));
        assertFalse(menus.contains("client.NoeaEditBoxMixin is not listed") || menus.contains("mixin class client.NoeaEditBoxMixin is missing"), menus);
    }

    /** The staff audit's shots are named alike whatever the machine's language writes digits in. */
    @Test
    void theStaffShotsAreNamedInPlainDigitsUnderAnyLocale() {
        java.util.Locale was = java.util.Locale.getDefault();
        List<String> shots = new ArrayList<>();
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            StaffAudit.script((wait, shot, server, client) -> { if (shot != null) shots.add(shot); });
        } finally {
            java.util.Locale.setDefault(was);
        }
        assertFalse(shots.isEmpty());
        assertTrue(shots.get(0).startsWith("staff_01_"), shots.get(0));
        assertTrue(shots.stream().allMatch(s -> s.matches("staff_\\d\\d\\d?_.+")), shots.toString());
    }

    /** The recording's timeline: switched on by its property, one timed line per mark, closed by finish. */
    @Test
    void theRecordingKeepsATimelineOfMarks(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("timeline.txt");
        System.setProperty("cysator.auditRecord", file.toString());
        assertTrue(Recorder.active());
        Recorder.mark("step 5 -> hair_03 in 14 ticks");
        Recorder.mark("shot hair_03");
        Recorder.finish();
        Recorder.mark("after the end");
        assertFalse(Recorder.active());
        List<String> lines = Files.readAllLines(file);
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).matches("\\s*0\\.\\d\\d s  tick\\s+0  step 5 -> hair_03 in 14 ticks"), lines.get(0));
        assertTrue(lines.get(1).endsWith("  shot hair_03"), lines.get(1));
    }
}
