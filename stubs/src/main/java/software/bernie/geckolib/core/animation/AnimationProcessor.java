/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: the bones of a model by name; animation is not rebuilt, so it only holds the bones registered with it. */
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public void registerGeoBone(CoreGeoBone bone) { bones.put(bone.getName(), bone); }

    public CoreGeoBone getBone(String name) { return bones.get(name); }

    public Map<String, CoreGeoBone> getRegisteredBones() { return bones; }
}
