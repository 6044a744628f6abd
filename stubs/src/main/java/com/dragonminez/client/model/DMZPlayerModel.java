/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.model), which cannot be had here: the GeckoLib player model (animation is not rebuilt). */
package com.dragonminez.client.model;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import com.dragonminez.common.stats.StatsData;
import software.bernie.geckolib.core.animation.AnimationState;

public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T player) { return new ResourceLocation("dragonminez", "geo/entity/races/human.geo.json"); }
    @Override
    public ResourceLocation getTextureResource(T player) { return new ResourceLocation("dragonminez", "textures/entity/races/human.png"); }
    @Override
    public ResourceLocation getAnimationResource(T player) { return new ResourceLocation("dragonminez", "animations/entity/player.animation.json"); }

    /** Animation files tried after the main one: just the player animations here. */
    public ResourceLocation[] getAnimationResourceFallbacks(T player) { return new ResourceLocation[] { getAnimationResource(player) }; }

    /** Stands in for getModelResource's lambda that picks the geo model from the player's stats: always the human model here. */
    private ResourceLocation lambda$getModelResource$1(AbstractClientPlayer player, StatsData data) { return new ResourceLocation("dragonminez", "geo/entity/races/human.geo.json"); }

    /** Poses the bones each frame after the animations (nothing more than GeckoLib's own here). */
    @Override
    public void setCustomAnimations(T player, long instanceId, AnimationState<T> state) { super.setCustomAnimations(player, instanceId, state); }
}
