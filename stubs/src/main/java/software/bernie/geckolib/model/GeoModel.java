/* Stand-in for GeckoLib (software.bernie.geckolib.model), which cannot be had here: a model's resources, its baked bones (from the cache) and animations; animation is not rebuilt. */
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.loading.object.BakedAnimations;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    /** The animation file; none unless a model names one. */
    public ResourceLocation getAnimationResource(T animatable) { return null; }

    /** The baked model at a resource; its bones become this model's bones. Throws when it is not loaded. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = location == null ? null : GeckoLibCache.getBakedModels().get(location);
        if (model == null) throw new IllegalArgumentException("Unable to find model: " + location);
        if (model != currentModel) {
            currentModel = model;
            processor.getRegisteredBones().clear();
            for (GeoBone bone : model.topLevelBones()) register(bone);
        }
        return model;
    }

    private void register(GeoBone bone) {
        processor.registerGeoBone(bone);
        for (GeoBone child : bone.getChildBones()) register(child);
    }

    public Optional<GeoBone> getBone(String name) {
        CoreGeoBone bone = processor.getBone(name);
        return bone instanceof GeoBone geo ? Optional.of(geo) : Optional.empty();
    }

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public Animation getAnimation(T animatable, String name) {
        ResourceLocation file = getAnimationResource(animatable);
        BakedAnimations baked = file == null ? null : GeckoLibCache.getBakedAnimations().get(file);
        return baked == null ? null : baked.getAnimation(name);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}
}
