/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.init.entities.renderer.sagas), which cannot be had here: the renderer of saga enemies (drawing is not rebuilt). */
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer<T> {
    public DBSagasRenderer(EntityRendererProvider.Context context) {
        super(context, new DBSagaModel<>());
    }
}
