/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.model), which cannot be had here: the GeckoLib player model (animation is not rebuilt). */
package com.dragonminez.client.model;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T player) { return new ResourceLocation("dragonminez", "geo/entity/races/human.geo.json"); }
    @Override
    public ResourceLocation getTextureResource(T player) { return new ResourceLocation("dragonminez", "textures/entity/races/human.png"); }
    @Override
    public ResourceLocation getAnimationResource(T player) { return new ResourceLocation("dragonminez", "animations/entity/player.animation.json"); }
}
