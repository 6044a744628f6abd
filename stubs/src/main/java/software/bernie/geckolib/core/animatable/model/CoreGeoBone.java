/* Stand-in for GeckoLib (software.bernie.geckolib.core.animatable.model), which cannot be had here: a bone's name and its rotation, position and scale. */
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
    String getName();

    float getRotX();

    float getRotY();

    float getRotZ();

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    float getPosX();

    float getPosY();

    float getPosZ();

    void setPosX(float value);

    void setPosY(float value);

    void setPosZ(float value);

    float getScaleX();

    float getScaleY();

    float getScaleZ();

    void setScaleX(float value);

    void setScaleY(float value);

    void setScaleZ(float value);
}
