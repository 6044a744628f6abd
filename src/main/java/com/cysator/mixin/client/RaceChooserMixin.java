/*
 * Bridges the race selection screen to a RaceStage by implementing RaceStageHost on it. Shadowed
 * fields and private methods give the stage access to the selection, rotation, panorama and model
 * drawing. Head hooks on init, render and the mouse and key handlers offer each event to the stage
 * first. The stage is created lazily and dropped on every init. The leaving flag stops navigation
 * after a confirm or back, and the pass flag switches the stage off for one forwarded key press.
 */
package com.cysator.mixin.client;

import com.cysator.UltraClientConfig;
import com.cysator.client.race.RaceStage;
import com.cysator.client.race.RaceStageHost;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hosts a RaceStage on the race selection screen. While the stage is enabled and has not
 * failed, it takes rendering and input; a hook cancels the stock handler only when the stage
 * handled the event.
 */
@Mixin(value = RaceSelectionScreen.class, remap = false)
public abstract class RaceChooserMixin extends ScaledScreen implements RaceStageHost {

    /**
     * Shadowed so the stage can read the selection and set rotation and the panorama and carousel
     * animation values directly.
     */
    @Shadow(remap = false) private int selectedRaceIndex;
    @Shadow(remap = false) private float playerRotation;
    @Shadow(remap = false) private float carouselAnim;
    @Shadow(remap = false) private float panoramaFade;

    /**
     * Created on first use by cysator$stage and reset to null by the init hook.
     */
    @Unique private RaceStage cysator$stage;

    /** Set once a race was confirmed or the screen was backed out of; further navigation is ignored. */
    @Unique private boolean cysator$leaving;

    /** True only while back() forwards Escape to the stock key handler; every hook lets it through then. */
    @Unique private boolean cysator$pass;

    protected RaceChooserMixin(Component title) {
        super(title);
    }

    // -- the screen's own machinery --

    @Shadow(remap = false) private List<String> getAvailableRaces() { throw new AssertionError(); }
    /**
     * These bodies are never run; Mixin binds the declarations to the screen's own private
     * methods.
     */
    @Shadow(remap = false) private void previousRace() { throw new AssertionError(); }
    @Shadow(remap = false) private void nextRace() { throw new AssertionError(); }
    @Shadow(remap = false) private void selectRace() { throw new AssertionError(); }
    @Shadow(remap = false) private void renderPanorama(GuiGraphics graphics, float partial) { throw new AssertionError(); }
    @Shadow(remap = false) private void renderPlayerModel(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY) { throw new AssertionError(); }
    @Shadow(remap = false) private void applyRaceDefaults(String race) { throw new AssertionError(); }

    // -- RaceStageHost --

    @Override public List<String> cysator$races() { return this.getAvailableRaces(); }
    @Override public int cysator$index() { return this.selectedRaceIndex; }
    /**
     * Once leaving is set, previous and next do nothing, so a later input cannot change the race
     * after it was chosen.
     */
    @Override public void cysator$previous() { if (!this.cysator$leaving) this.previousRace(); }
    @Override public void cysator$next() { if (!this.cysator$leaving) this.nextRace(); }

    @Override public void cysator$confirm() {
        if (this.cysator$leaving) return;
        // The flag is set before selectRace runs, so a second confirm arriving during or after it
        // returns at once.
        this.cysator$leaving = true;
        this.selectRace();
    }

    /** Sends Escape through the stock key handler, past this mixin's own hooks. */
    @Override public void cysator$back() {
        if (this.cysator$leaving) return;
        // With pass set, cysator$on returns false, so the key hook lets the stock keyPressed
        // handle the press instead of routing it back into the stage.
        this.cysator$pass = true;
        try {
            this.m_7933_(256, 0, 0);
        } finally {
            // Cleared in finally, so an exception from the stock handler cannot leave every hook
            // bypassed.
            this.cysator$pass = false;
        }
        // Reached only when the forwarded press returned normally.
        this.cysator$leaving = true;
    }

    @Override public boolean cysator$leaving() { return this.cysator$leaving; }

    // -- scene pieces --

    @Override
    public void cysator$panorama(GuiGraphics g, float partial) {
        // Advance the panorama fade-in here, since the stock render is skipped.
        float dt = Minecraft.m_91087_().m_91297_();
        // For example, a fade of 0.9 and a frame delta of 1 gives 0.95. The value is capped at 1
        // and stays there.
        if (this.panoramaFade < 1f) this.panoramaFade = Math.min(1f, this.panoramaFade + dt * 0.05f);
        this.carouselAnim = 0f;
        this.renderPanorama(g, partial);
    }

    @Override
    public void cysator$model(GuiGraphics g, int x, int y, int scale) {
        List<String> races = this.getAvailableRaces();
        if (!races.isEmpty()) {
            int count = races.size();
            // floorMod wraps the index into range, so -1 with five races picks the last race and 7
            // picks the third. An empty list skips the defaults but the model is still drawn.
            this.applyRaceDefaults(races.get(Math.floorMod(this.selectedRaceIndex, count)));
        }
        this.renderPlayerModel(g, x, y, scale, 0f, 0f);
    }

    @Override public float cysator$rotation() { return this.playerRotation; }
    @Override public void cysator$rotate(float degrees) { this.playerRotation = degrees; }

    @Override public int cysator$uiWidth() { return this.getUiWidth(); }
    @Override public int cysator$uiHeight() { return this.getUiHeight(); }
    @Override public float cysator$uiScale() { return this.getUiScale(); }
    @Override public void cysator$beginScale(GuiGraphics g) { this.beginUiScale(g); }
    @Override public void cysator$endScale(GuiGraphics g) { this.endUiScale(g); }

    @Override
    public RaceStage cysator$stage() {
        // Passing this gives the stage the screen as its RaceStageHost.
        if (this.cysator$stage == null) this.cysator$stage = new RaceStage(this);
        return this.cysator$stage;
    }

    @Unique
    private boolean cysator$on() {
        // The checks run in this order, so the stage is created only once pass is clear and the
        // config enables the chooser. A stage that reports failure hands everything back to the
        // stock screen.
        return !this.cysator$pass && UltraClientConfig.raceChooserV2() && !this.cysator$stage().failed();
    }

    // -- hooks --

    @Inject(method = {"init()V", "m_7856_()V"},
            at = @At("HEAD"), require = 0, expect = 0, remap = false)
    private void cysator$init(CallbackInfo ci) {
        // A fresh init gets a fresh stage and may be confirmed or left again.
        this.cysator$leaving = false;
        // Dropping the stage here means the next hook that needs one builds it anew.
        this.cysator$stage = null;
    }

    @Inject(method = {"render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
                      "m_88315_(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$render(GuiGraphics g, int mx, int my, float pt, CallbackInfo info) {
        if (!this.cysator$on()) return;
        // The stock render is skipped only when the stage returns true; otherwise the stock render
        // still runs.
        if (this.cysator$stage().render(g, mx, my, pt)) info.cancel();
    }

    @Inject(method = {"mouseClicked(DDI)Z", "m_6375_(DDI)Z"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$click(double mx, double my, int button,
                                CallbackInfoReturnable<Boolean> ci) {
        // Setting the return value on a cancellable hook ends the stock handler and reports the
        // click as handled. A false from the stage lets the stock click run.
        if (this.cysator$on() && this.cysator$stage().mouseClicked(mx, my, button)) ci.setReturnValue(true);
    }

    @Inject(method = {"mouseReleased(DDI)Z", "m_6348_(DDI)Z"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$release(double mx, double my, int button,
                                  CallbackInfoReturnable<Boolean> ci) {
        if (this.cysator$on() && this.cysator$stage().mouseReleased(mx, my, button)) ci.setReturnValue(true);
    }

    @Inject(method = {"mouseDragged(DDIDD)Z", "m_7979_(DDIDD)Z"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$drag(double mx, double my, int button, double dx, double dy,
                               CallbackInfoReturnable<Boolean> ci) {
        // Only the position reaches the stage; the button and drag deltas are not passed on.
        if (this.cysator$on() && this.cysator$stage().mouseDragged(mx, my)) ci.setReturnValue(true);
    }

    @Inject(method = {"keyPressed(III)Z", "m_7933_(III)Z"},
            at = @At("HEAD"), cancellable = true, require = 0, expect = 0, remap = false)
    private void cysator$key(int key, int scan, int modifiers,
                              CallbackInfoReturnable<Boolean> ci) {
        // During cysator$back the pass flag makes this hook step aside, so Escape reaches the
        // stock handling.
        if (this.cysator$on() && this.cysator$stage().keyPressed(key, scan, modifiers)) ci.setReturnValue(true);
    }
}
