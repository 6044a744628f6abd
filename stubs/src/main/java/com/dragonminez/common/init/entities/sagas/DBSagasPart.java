/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.sagas), which cannot be had here:
   one hit zone of a saga enemy (name, size, offsets). */
package com.dragonminez.common.init.entities.sagas;

public class DBSagasPart {
    private final DBSagasEntity parent;
    private final String name;
    private final float width, height, offsetX, offsetY, offsetZ;

    public DBSagasPart(DBSagasEntity parent, String name, float width, float height, float offsetX, float offsetY, float offsetZ) {
        this.parent = parent; this.name = name; this.width = width; this.height = height;
        this.offsetX = offsetX; this.offsetY = offsetY; this.offsetZ = offsetZ;
    }

    public DBSagasEntity getParent() { return parent; }
    public String getName() { return name; }
}
