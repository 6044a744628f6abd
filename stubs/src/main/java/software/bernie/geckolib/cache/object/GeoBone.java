/* Stand-in for GeckoLib (software.bernie.geckolib.cache.object), which cannot be had here: a bone of a baked model with its children, cubes and pose. */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float pivotX, pivotY, pivotZ;
    private boolean hidden;
    private boolean trackingMatrices;
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public GeoBone getParent() { return parent; }

    @Override public String getName() { return name; }

    public List<GeoBone> getChildBones() { return children; }

    public List<GeoCube> getCubes() { return cubes; }

    @Override public float getRotX() { return rotX; }

    @Override public float getRotY() { return rotY; }

    @Override public float getRotZ() { return rotZ; }

    /**
     * Only stores the value; GeckoLib's GeoBone also marks the rotation as changed, as its
     * position and scale setters mark theirs.
     */
    @Override public void setRotX(float value) { rotX = value; }

    @Override public void setRotY(float value) { rotY = value; }

    @Override public void setRotZ(float value) { rotZ = value; }

    @Override public float getPosX() { return posX; }

    @Override public float getPosY() { return posY; }

    @Override public float getPosZ() { return posZ; }

    @Override public void setPosX(float value) { posX = value; }

    @Override public void setPosY(float value) { posY = value; }

    @Override public void setPosZ(float value) { posZ = value; }

    @Override public float getScaleX() { return scaleX; }

    @Override public float getScaleY() { return scaleY; }

    @Override public float getScaleZ() { return scaleZ; }

    @Override public void setScaleX(float value) { scaleX = value; }

    @Override public void setScaleY(float value) { scaleY = value; }

    @Override public void setScaleZ(float value) { scaleZ = value; }

    public float getPivotX() { return pivotX; }

    public float getPivotY() { return pivotY; }

    public float getPivotZ() { return pivotZ; }

    public void setPivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public boolean isHidden() { return hidden; }

    /**
     * Sets only this bone's flag; GeckoLib's GeoBone also sets the flag that hides its child
     * bones.
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isTrackingMatrices() { return trackingMatrices; }

    public void setTrackingMatrices(boolean trackingMatrices) { this.trackingMatrices = trackingMatrices; }

    /** Where the bone stands in the world, as last drawn (identity until a renderer sets it). */
    public Matrix4f getWorldSpaceMatrix() { return worldSpaceMatrix; }

    public void setWorldSpaceMatrix(Matrix4f matrix) { worldSpaceMatrix.set(matrix); }
}
