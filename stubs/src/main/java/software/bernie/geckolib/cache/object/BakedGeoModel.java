/* Stand-in for GeckoLib (software.bernie.geckolib.cache.object), which cannot be had here: a baked model: its top-level bones, found by name anywhere in the tree. */
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = find(bone, name);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
