/*
 * The rules of the black-hole fall's camera script: its stages come in order, the horizon is
 * crossed during the plunge, a brief fall is caught sooner, and the time readout is off inside.
 */
package com.cysator.client.blackhole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** FallScript, stepped as the fall's client steps it. */
class FallScriptTest {

    private static FallScript script(boolean brief) {
        return new FallScript(15_000f, brief, new float[] {0f, 0.8f, 9f}, new float[] {0f, 0f, -1f},
                new float[] {0f, 1f, 0f}, 0.7f);
    }

    @Test
    void theStagesComeInOrderAndTheHorizonIsCrossedInThePlunge() {
        FallScript s = script(false);
        FallScript.Frame f = new FallScript.Frame();
        int last = 0;
        for (float t = 0; t <= s.length + 500; t += 10) {
            s.at(t, f);
            assertTrue(f.stage == last || f.stage == last + 1, "stage " + f.stage + " after " + last + " at " + t);
            last = f.stage;
        }
        assertEquals(4, last, "out past the end");
        assertTrue(s.horizonAt() > s.skimEnd && s.horizonAt() < s.plungeEnd);
        s.at(s.horizonAt() + 50, f);
        assertTrue(f.radius < 1f, "inside the horizon after crossing it");
    }

    @Test
    void aBriefFallIsCaughtSooner() {
        assertTrue(script(true).caughtEnd < script(false).caughtEnd);
    }

    @Test
    void timeDilationIsOffInsideTheHorizonAndFarOut() {
        assertEquals(-1f, FallScript.dilation(0.9f));
        assertEquals(-1f, FallScript.dilation(12f));
        assertTrue(FallScript.dilation(1.5f) > FallScript.dilation(4f), "slower nearer the hole");
    }
}
