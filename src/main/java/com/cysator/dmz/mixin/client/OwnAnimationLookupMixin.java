/*
 * Adds a fallback to GeckoLib's animation lookup for DMZ player models. After getAnimation
 * returns, the hook checks whether anything was found. If nothing was, it searches the baked
 * animation files listed in FILES, under the cysator namespace and in array order, and
 * substitutes the first animation with the requested name.
 */
package com.cysator.dmz.mixin.client;

import com.dragonminez.client.model.DMZPlayerModel;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeoModel.getAnimation 没找到动画时，对 DMZPlayerModel 再到我们自己
 * 烘焙好的动画文件里按名字查找。
 */
@Mixin(value = GeoModel.class, remap = false)
public abstract class OwnAnimationLookupMixin {

    /**
     * 我们自己的 .animation.json 资源路径。
     */
    private static final String[] FILES = {
            "animations/entity/races/ultra_scenes.animation.json",
            "animations/entity/races/ultra_combat.animation.json",
            "animations/entity/races/ultra_techniques.animation.json",
            "animations/entity/races/sparking.animation.json"
    };

    /**
     * require = 0 lets the game load even if this injection finds no target; the fallback is then
     * simply absent.
     */
    @Inject(method = "getAnimation(Lsoftware/bernie/geckolib/core/animatable/GeoAnimatable;Ljava/lang/String;)Lsoftware/bernie/geckolib/core/animation/Animation;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void cysator$ownAnimations(GeoAnimatable animatable, String name,
                                         CallbackInfoReturnable<Animation> cir) {
        // An animation that was already found always wins, so these files never override the
        // model's own animations of the same name.
        if (cir.getReturnValue() != null || name == null) return;
        // 只处理 DMZ 的玩家模型。
        if (!((Object) this instanceof DMZPlayerModel)) return;

        // When two files define the same name, the earlier file in FILES is used. Files that are
        // not in the baked cache are skipped, and if no file matches, the null result stands.
        for (String file : FILES) {
            BakedAnimations baked = GeckoLibCache.getBakedAnimations()
                    .get(ResourceLocation.fromNamespaceAndPath("cysator", file));
            Animation found = baked == null ? null : baked.getAnimation(name);
            if (found != null) {
                cir.setReturnValue(found);
                return;
            }
        }
    }
}
