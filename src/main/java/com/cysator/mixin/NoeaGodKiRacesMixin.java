/*
 * Replaces every GETSTATIC read of NoeaFormSkillRegistry.GOD_KI_RACES inside the registry's
 * methods with a list that also holds taimujin, so any check against that list accepts the race.
 */
package com.cysator.mixin;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Adds the Taimu-jin to the races that may use God Ki, wherever the registry
 * reads its list of God Ki races.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.NoeaFormSkillRegistry", remap = false)
public abstract class NoeaGodKiRacesMixin {

    @Shadow
    @Final
    private static List<String> GOD_KI_RACES;

    @Redirect(method = "*", at = @At(value = "FIELD",
            target = "Lcom/butterjaffa/noeabosses/NoeaFormSkillRegistry;GOD_KI_RACES:Ljava/util/List;",
            opcode = Opcodes.GETSTATIC), require = 0, remap = false)
    private static List<String> cysator$withTaimujin() {
        return cysator$races();
    }

    private static List<String> cysator$races() {
        // A fresh copy is built on every read. The contains check keeps taimujin from appearing
        // twice when the original list already names it; otherwise it is appended last.
        final List<String> races = new ArrayList<>(GOD_KI_RACES);
        if (!races.contains("taimujin")) races.add("taimujin");
        // List.copyOf makes the result unmodifiable, like a list a caller could not change before.
        return List.copyOf(races);
    }
}
