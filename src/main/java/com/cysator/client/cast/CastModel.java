/*
 * Saga model that swaps in a Cast fighter's listed model and texture whenever `CastLooks.of`
 * returns a look, and defers to the parent's resources otherwise.
 */
package com.cysator.client.cast;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dragon Minez's saga model, loading a fighter's listed model and texture when it has a look and its own otherwise.
 */
@OnlyIn(Dist.CLIENT)
public class CastModel extends DBSagaModel<DBSagasEntity> {
    @Override
    public ResourceLocation getModelResource(DBSagasEntity entity) {
        // Asks `CastLooks` on every call, so flipping the toggle or a resource reload changes the
        // resources used at once.
        CastLooks.Look look = CastLooks.of(entity);
        return look != null ? look.model() : super.getModelResource(entity);
    }

    @Override
    public ResourceLocation getTextureResource(DBSagasEntity entity) {
        CastLooks.Look look = CastLooks.of(entity);
        return look != null ? look.texture() : super.getTextureResource(entity);
    }
}
