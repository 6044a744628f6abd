/* Stand-in for Minecraft (net.minecraft.world.effect), which cannot be had here: an effect on an entity with its
   remaining duration and amplifier. */
package net.minecraft.world.effect;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public boolean m_19575_() { return showIcon; }

    /** Takes over a stronger or longer instance of the same effect; true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // A different effect gives false here, unlike Minecraft, which logs a warning and merges
        // anyway.
        if (other.effect != effect) return false;
        boolean changed = false;
        // No weaker but longer instance is kept to come back later, and a -1 (endless) duration
        // counts as the shortest here, unlike Minecraft.
        if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
        else if (other.amplifier == amplifier && other.duration > duration) { duration = other.duration; changed = true; }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick passes; false once the effect has run out. */
    public boolean tickDown() {
        if (duration == -1) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }

    @Override
    public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
