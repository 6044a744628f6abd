/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.config), which cannot be had here:
   general-user.json: the player's own client settings (HUD, menus, camera). */
package com.dragonminez.common.config;

public class GeneralUserConfig {
    private boolean alternativeHud, techniqueHotbarRightSide;
    private Double xenoverseHudScale = 1.0;
    private int xenoverseHudPosX, xenoverseHudPosY;
    private float menuScaleMultiplier = 1.0f;

    public boolean getAlternativeHud() { return alternativeHud; }
    public void setAlternativeHud(boolean v) { alternativeHud = v; }
    public boolean getTechniqueHotbarRightSide() { return techniqueHotbarRightSide; }
    public Double getXenoverseHudScale() { return xenoverseHudScale; }
    public Integer getXenoverseHudPosX() { return xenoverseHudPosX; }
    public Integer getXenoverseHudPosY() { return xenoverseHudPosY; }
    public float getMenuScaleMultiplier() { return menuScaleMultiplier; }

    private float overShoulderBack = 4.0f, overShoulderUp = 0.0f, overShoulderSide = 0.0f;

    public float getOverShoulderBack() { return overShoulderBack; }
    public float getOverShoulderUp() { return overShoulderUp; }
    public float getOverShoulderSide() { return overShoulderSide; }
}
