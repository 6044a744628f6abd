/*
 * Tests the Cell Max wish by building a one-item stack of it, handing it to the player's main hand
 * and calling the item's use on the player's level, then reading the character's CellMax.SKILL
 * level or the returned stack. Each test first removes the skill, so a level left by an earlier
 * test cannot pass the check. The third test installs the mod's form groups into DragonMineZ' live
 * per-race form maps and restores copies of them in finally, so later tests see the config as it
 * was.
 */
package com.cysator.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysator.Play;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The Cell Max wish item grants Cell Max to a bio-android (CellMax.grant) and is spent; others keep it. */
class CellMaxTest {

    /**
     * The item is looked up by the id cysator:cell_max_wish, so it must be registered first; the
     * stack returned is the same object given to the player, so the caller sees what the use did
     * to it.
     */
    private static ItemStack use() {
        Item wish = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("cysator", "cell_max_wish"));
        ItemStack stack = new ItemStack(wish);
        Play.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        wish.m_7203_(Play.player().m_9236_(), Play.player(), InteractionHand.MAIN_HAND);
        return stack;
    }

    @Test
    void aBioAndroidGetsCellMaxAndSpendsTheWish() {
        StatsData data = Play.character("bioandroid");
        // Dropping the skill first makes the level of 1 asserted below the wish's doing alone.
        data.getSkills().removeSkill(CellMax.SKILL);
        ItemStack stack = use();
        assertEquals(1, data.getSkills().getSkillLevel(CellMax.SKILL));
        // Spending is checked by this 0 against the 1 expected in the Saiyan test.
        assertEquals(0, stack.m_41613_());
    }

    @Test
    void aSaiyanKeepsTheWish() {
        StatsData data = Play.character("saiyan");
        data.getSkills().removeSkill(CellMax.SKILL);
        ItemStack stack = use();
        assertEquals(0, data.getSkills().getSkillLevel(CellMax.SKILL));
        assertEquals(1, stack.m_41613_());
    }

    /** With the mod's own form groups, the wish opens the form CellMax selects and masters (cellmax.corruptedgiant). */
    @Test
    void theWishOpensTheFormCellMaxSelects() {
        Play.config("compatibility.noea.forms", true);
        Map<String, Map<String, FormConfig>> kept = new HashMap<>();
        // Copies each race's group map into a LinkedHashMap, keeping order, so the finally block
        // can refill the live map with exactly the earlier groups.
        FormInstaller.racesWithAdditions().forEach(race -> kept.put(race, new LinkedHashMap<>(ConfigManager.getAllFormsForRace(race))));
        try {
            FormInstaller.installAdditions();
            StatsData data = Play.character("bioandroid");
            data.getSkills().removeSkill(CellMax.SKILL);
            use();
            // Exactly one selectable name, CellMax.FORM, is expected in CellMax.GROUP; a second
            // selectable form fails the check.
            assertEquals(List.of(CellMax.FORM), TransformationsHelper.getSelectableFormNames(data, "bioandroid", CellMax.GROUP));
        } finally {
            // The same map objects from getAllFormsForRace are cleared and refilled rather than
            // replaced, since those are the maps ConfigManager reads.
            kept.forEach((race, groups) -> {
                ConfigManager.getAllFormsForRace(race).clear();
                ConfigManager.getAllFormsForRace(race).putAll(groups);
            });
            Play.config("compatibility.noea.forms", false);
        }
    }
}
