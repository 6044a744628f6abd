/* Stand-in for Minecraft (net.minecraft.client.tutorial), which cannot be had here: the tutorial's step. */
package net.minecraft.client.tutorial;

public class Tutorial {
    private TutorialSteps step = TutorialSteps.NONE;

    public void m_120588_(TutorialSteps step) { this.step = step; }

    public TutorialSteps step() { return step; }
}
