/*
 * Previews an edited form by registering it as a temporary FormConfig in ConfigManager's live form
 * maps under a fixed group name, then briefly pointing the player's character at it while the
 * inventory doll is drawn. apply parses the JSON into that config and records, in the static race
 * and stack fields, which map received it. clear uses those fields to remove the entry. render
 * reads the same fields to choose which active-form slots to set, and restores every touched value
 * afterwards. apply always calls clear first, so at most one preview entry exists.
 */
package com.cysator.client.utilities;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shows an unsaved form on the real player model before anything is written.
 */
@OnlyIn(Dist.CLIENT)
public final class FormPreview {

    // Names of the temporary in-memory preview group and form.
    private static final String GROUP = "cysator_preview";
    private static final String FORM = "preview";
    private static final Gson GSON = new Gson();

    /**
     * Race map that holds the preview entry; null when nothing is applied or when the entry is a
     * stack form.
     */
    private static String race;
    /**
     * True when the preview entry sits in the stack-form map. It takes precedence over race in
     * both clear and render.
     */
    private static boolean stack;

    private FormPreview() {
    }

    /** Equip {@code form} for {@code race} (null = stack form) on the next draw. */
    public static void apply(String raceId, JsonObject form) {
        // Removing the previous entry first means a failed parse below leaves no preview at all,
        // with race null and stack false.
        clear();
        try {
            // Wrap the form in a group object and parse it as a FormConfig.
            JsonObject group = new JsonObject();
            group.addProperty("configVersion", "2.1.3");
            group.addProperty("groupName", GROUP);
            group.addProperty("formType", GROUP);
            JsonObject forms = new JsonObject();
            // The name property is added to a deep copy, so the caller's form object is left
            // unchanged.
            JsonObject copy = form.deepCopy();
            copy.addProperty("name", FORM);
            forms.add(FORM, copy);
            group.add("forms", forms);

            FormConfig config = GSON.fromJson(group, FormConfig.class);
            if (raceId == null) {
                ConfigManager.getAllStackForms().put(GROUP, config);
                stack = true;
            } else {
                Map<String, FormConfig> raceForms = ConfigManager.getAllFormsForRace(raceId);
                raceForms.put(GROUP, config);
                stack = false;
            }
            race = raceId;
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.debug("[FormEditor] Preview not applied: {}", failure.toString());
        }
    }

    /** Undo apply. Safe to call at any time. */
    public static void clear() {
        try {
            // Stack entries are recorded with a null race, so the stack flag must be checked
            // first.
            if (stack) {
                ConfigManager.getAllStackForms().remove(GROUP);
            } else if (race != null) {
                ConfigManager.getAllFormsForRace(race).remove(GROUP);
            }
        } catch (RuntimeException ignored) {
            // Best effort: a stale preview entry is overwritten by the next apply.
        }
        // The state is reset even if removal threw, so a later clear never retries a removal.
        race = null;
        stack = false;
    }

    /**
     * Draw the player into the rect like InventoryScreen's doll, with the
     * preview form temporarily set on the live character.
     */
    public static void render(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        // Without stats data, the doll is drawn unchanged.
        if (data == null) {
            InventoryScreen.m_274545_(g, x, y, scale, mouseX, mouseY, mc.f_91074_);
            return;
        }
        com.dragonminez.common.stats.character.Character c = data.getCharacter();

        // Everything changed below is remembered and put back in finally,
        // because this is the live character.
        String raceBefore = c.getRaceName();
        String genderBefore = c.getGender();
        String groupBefore = c.getActiveFormGroup();
        String formBefore = c.getActiveForm();
        String stackGroupBefore = c.getActiveStackFormGroup();
        String stackFormBefore = c.getActiveStackForm();

        try {
            if (stack) {
                c.setActiveStackFormGroup(GROUP);
                c.setActiveStackForm(FORM);
            } else if (race != null) {
                // The race is switched only when it differs ignoring case, to avoid a needless
                // setRace call on the live character.
                if (!race.equalsIgnoreCase(raceBefore)) {
                    c.setRace(race);
                }
                c.setActiveFormGroup(GROUP);
                c.setActiveForm(FORM);
            }

            InventoryScreen.m_274545_(g, x, y, scale, mouseX, mouseY, mc.f_91074_);
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.debug("[FormEditor] Preview not drawn: {}", failure.toString());
        } finally {
            // Restore the character exactly as it was before the draw.
            if (!raceBefore.equals(c.getRaceName())) {
                c.setRace(raceBefore);
            }
            if (genderBefore != null && !genderBefore.equals(c.getGender())) {
                c.setGender(genderBefore);
            }
            c.setActiveFormGroup(groupBefore);
            c.setActiveForm(formBefore);
            c.setActiveStackFormGroup(stackGroupBefore);
            c.setActiveStackForm(stackFormBefore);
        }
    }
}
