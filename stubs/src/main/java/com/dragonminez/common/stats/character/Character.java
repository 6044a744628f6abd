/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.character), which cannot be had here:
   the player's character (race, gender, class, looks, forms and their masteries), saved as NBT. */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.extras.FormMasteries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class Character {
    private String race = "human", gender = "male", characterClass = "warrior";
    private String bodyColor = "#FFFFFF", bodyColor2 = "#FFFFFF", bodyColor3 = "#FFFFFF", hairColor = "#000000",
            eye1Color = "#000000", eye2Color = "#000000", auraColor = "#FFFFFF";
    private int bodyType, hairId, eyesType, noseType, mouthType, tattooType;
    private boolean hasSaiyanTail;
    private String selectedFormGroup = "", selectedForm = "", activeFormGroup = "", activeForm = "";
    private String selectedStackFormGroup = "", selectedStackForm = "", activeStackFormGroup = "", activeStackForm = "";
    private final FormMasteries formMasteries = new FormMasteries();
    private final FormMasteries stackFormMasteries = new FormMasteries();
    private CustomHair hairBase = new CustomHair();

    public String getRace() { return race; }
    public String getRaceName() { return race; }
    public void setRace(String v) { race = v == null ? "human" : v; }
    public String getGender() { return gender; }
    public void setGender(String v) { gender = v; }
    public String getCharacterClass() { return characterClass; }
    public void setCharacterClass(String v) { characterClass = v; }

    public String getBodyColor() { return bodyColor; }
    public void setBodyColor(String v) { bodyColor = v; }
    public String getBodyColor2() { return bodyColor2; }
    public void setBodyColor2(String v) { bodyColor2 = v; }
    public String getBodyColor3() { return bodyColor3; }
    public void setBodyColor3(String v) { bodyColor3 = v; }
    public String getHairColor() { return hairColor; }
    public void setHairColor(String v) { hairColor = v; }
    public String getEye1Color() { return eye1Color; }
    public void setEye1Color(String v) { eye1Color = v; }
    public String getEye2Color() { return eye2Color; }
    public void setEye2Color(String v) { eye2Color = v; }
    public String getAuraColor() { return auraColor; }
    public void setAuraColor(String v) { auraColor = v; }
    public float[] getRgbBodyColor() { return rgb(bodyColor); }
    public float[] getRgbBodyColor2() { return rgb(bodyColor2); }
    public float[] getRgbHairColor() { return rgb(hairColor); }
    public float[] getRgbAuraColor() { return rgb(auraColor); }

    /** "#RRGGBB" as three floats 0..1 (white when unreadable). */
    public static float[] rgb(String hex) {
        int c = 0xFFFFFF;
        try { if (hex != null && !hex.isBlank()) c = Integer.parseInt(hex.trim().replace("#", ""), 16); } catch (NumberFormatException ignored) { }
        return new float[] {((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f};
    }

    public int getBodyType() { return bodyType; }
    public void setBodyType(int v) { bodyType = v; }
    public int getHairId() { return hairId; }
    public void setHairId(int v) { hairId = v; }
    public int getEyesType() { return eyesType; }
    public void setEyesType(int v) { eyesType = v; }
    public int getNoseType() { return noseType; }
    public void setNoseType(int v) { noseType = v; }
    public int getMouthType() { return mouthType; }
    public void setMouthType(int v) { mouthType = v; }
    public int getTattooType() { return tattooType; }
    public void setTattooType(int v) { tattooType = v; }
    public boolean isHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(boolean v) { hasSaiyanTail = v; }
    public CustomHair getHairBase() { return hairBase; }
    public void setHairBase(CustomHair v) { hairBase = v; }

    /** Model scale (x, y, z): the active form's scaling, else the normal size. */
    public Float[] getResolvedModelScaling() {
        FormConfig.FormData f = hasActiveStackForm() ? getActiveStackFormData() : getActiveFormData();
        Float[] s = f == null ? null : f.getModelScaling();
        return s == null || s.length < 3 ? new Float[] {1.0f, 1.0f, 1.0f} : s.clone();
    }

    // Forms
    public String getSelectedFormGroup() { return selectedFormGroup; }
    public void setSelectedFormGroup(String v) { selectedFormGroup = v == null ? "" : v; }
    public String getSelectedForm() { return selectedForm; }
    public void setSelectedForm(String v) { selectedForm = v == null ? "" : v; }
    public String getActiveFormGroup() { return activeFormGroup; }
    public void setActiveFormGroup(String v) { activeFormGroup = v == null ? "" : v; }
    public String getActiveForm() { return activeForm; }
    public void setActiveForm(String v) { activeForm = v == null ? "" : v; }
    public void setActiveForm(String group, String form) { setActiveFormGroup(group); setActiveForm(form); }
    public boolean hasActiveForm() { return !activeForm.isEmpty() && !activeFormGroup.isEmpty(); }
    public void clearActiveForm() { activeFormGroup = ""; activeForm = ""; }
    public void clearActiveForm(ServerPlayer player) { clearActiveForm(); }
    public FormConfig.FormData getActiveFormData() {
        return hasActiveForm() ? ConfigManager.getForm(race, activeFormGroup, activeForm) : null;
    }

    public String getSelectedStackFormGroup() { return selectedStackFormGroup; }
    public void setSelectedStackFormGroup(String v) { selectedStackFormGroup = v == null ? "" : v; }
    public String getSelectedStackForm() { return selectedStackForm; }
    public void setSelectedStackForm(String v) { selectedStackForm = v == null ? "" : v; }
    public String getActiveStackFormGroup() { return activeStackFormGroup; }
    public void setActiveStackFormGroup(String v) { activeStackFormGroup = v == null ? "" : v; }
    public String getActiveStackForm() { return activeStackForm; }
    public void setActiveStackForm(String v) { activeStackForm = v == null ? "" : v; }
    public void setActiveStackForm(String group, String form) { setActiveStackFormGroup(group); setActiveStackForm(form); }
    public boolean hasActiveStackForm() { return !activeStackForm.isEmpty() && !activeStackFormGroup.isEmpty(); }
    public void clearActiveStackForm() { activeStackFormGroup = ""; activeStackForm = ""; }
    public void clearActiveStackForm(ServerPlayer player) { clearActiveStackForm(); }
    public FormConfig.FormData getActiveStackFormData() {
        return hasActiveStackForm() ? ConfigManager.getStackForm(activeStackFormGroup, activeStackForm) : null;
    }

    public FormMasteries getFormMasteries() { return formMasteries; }
    public FormMasteries getStackFormMasteries() { return stackFormMasteries; }
    /** Adds mastery to a form, up to the form's max mastery (100 when the form is unknown). */
    public void gainMastery(String group, String form, double amount) {
        FormConfig.FormData f = ConfigManager.getForm(race, group, form);
        double max = f == null ? 100.0 : f.getMaxMastery();
        formMasteries.setMastery(group, form, formMasteries.getMastery(group, form) + amount, max);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Race", race); t.m_128359_("Gender", gender); t.m_128359_("Class", characterClass);
        t.m_128359_("BodyColor", bodyColor); t.m_128359_("BodyColor2", bodyColor2); t.m_128359_("BodyColor3", bodyColor3);
        t.m_128359_("HairColor", hairColor); t.m_128359_("Eye1Color", eye1Color); t.m_128359_("Eye2Color", eye2Color);
        t.m_128359_("AuraColor", auraColor);
        t.m_128405_("BodyType", bodyType); t.m_128405_("HairId", hairId); t.m_128405_("EyesType", eyesType);
        t.m_128405_("NoseType", noseType); t.m_128405_("MouthType", mouthType); t.m_128405_("TattooType", tattooType);
        t.m_128379_("Tail", hasSaiyanTail);
        t.m_128359_("SelectedFormGroup", selectedFormGroup); t.m_128359_("SelectedForm", selectedForm);
        t.m_128359_("ActiveFormGroup", activeFormGroup); t.m_128359_("ActiveForm", activeForm);
        t.m_128359_("SelectedStackFormGroup", selectedStackFormGroup); t.m_128359_("SelectedStackForm", selectedStackForm);
        t.m_128359_("ActiveStackFormGroup", activeStackFormGroup); t.m_128359_("ActiveStackForm", activeStackForm);
        t.m_128365_("FormMasteries", formMasteries.save());
        t.m_128365_("StackFormMasteries", stackFormMasteries.save());
        return t;
    }
    public void load(CompoundTag t) {
        if (!t.m_128441_("Race")) return;
        race = t.m_128461_("Race"); gender = t.m_128461_("Gender"); characterClass = t.m_128461_("Class");
        bodyColor = t.m_128461_("BodyColor"); bodyColor2 = t.m_128461_("BodyColor2"); bodyColor3 = t.m_128461_("BodyColor3");
        hairColor = t.m_128461_("HairColor"); eye1Color = t.m_128461_("Eye1Color"); eye2Color = t.m_128461_("Eye2Color");
        auraColor = t.m_128461_("AuraColor");
        bodyType = t.m_128451_("BodyType"); hairId = t.m_128451_("HairId"); eyesType = t.m_128451_("EyesType");
        noseType = t.m_128451_("NoseType"); mouthType = t.m_128451_("MouthType"); tattooType = t.m_128451_("TattooType");
        hasSaiyanTail = t.m_128471_("Tail");
        selectedFormGroup = t.m_128461_("SelectedFormGroup"); selectedForm = t.m_128461_("SelectedForm");
        activeFormGroup = t.m_128461_("ActiveFormGroup"); activeForm = t.m_128461_("ActiveForm");
        selectedStackFormGroup = t.m_128461_("SelectedStackFormGroup"); selectedStackForm = t.m_128461_("SelectedStackForm");
        activeStackFormGroup = t.m_128461_("ActiveStackFormGroup"); activeStackForm = t.m_128461_("ActiveStackForm");
        formMasteries.load(t.m_128469_("FormMasteries"));
        stackFormMasteries.load(t.m_128469_("StackFormMasteries"));
    }
}
