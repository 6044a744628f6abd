/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.init.entities.model.sagas), which cannot be had here: the GeckoLib model of a saga enemy, found by its model name. */
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class DBSagaModel<T extends DBSagasEntity> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T entity) { return new ResourceLocation("dragonminez", "geo/entity/sagas/" + entity.getGeckolibModelName() + ".geo.json"); }
    @Override
    public ResourceLocation getTextureResource(T entity) { return new ResourceLocation("dragonminez", "textures/entity/sagas/" + entity.getGeckolibModelName() + ".png"); }
    @Override
    public ResourceLocation getAnimationResource(T entity) { return new ResourceLocation("dragonminez", "animations/entity/sagas/" + entity.getGeckolibModelName() + ".animation.json"); }
}
