/*
 * Builds the candidate lists that the saga editor's pick screen offers, each entry a Choice of raw
 * value, shown name and a second line. Fighters and items come straight from the Forge registries,
 * while places, people and quests are read out of a saga list object passed in. Names and mod
 * labels all come from SagaNames. Lists are sorted by lowercased name, with fixed entries such as
 * a kept fighter group, "anywhere" or the current saga's quests put in front. Each call builds a
 * fresh list, so nothing is shared between calls.
 */
package com.cysator.client.utilities.saga;

import com.cysator.utilities.saga.SagaChecker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/** The candidate lists the pick screen understands. Each choice carries a display name and an optional second line (the mod, or
 *  the owning saga), which is what the search runs over too. */
@OnlyIn(Dist.CLIENT)
public final class SagaChoices {

    private SagaChoices() {}

    /** Every fightable living thing, player excepted, and the kept fighter group first when there is one. */
    public static List<SagaPickScreen.Choice> fighters(String heldGroup) {
        List<SagaPickScreen.Choice> out = new ArrayList<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry
                : ForgeRegistries.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = entry.getValue();
            // The id is the registry key in "namespace:path" form, e.g. "minecraft:zombie", and is
            // also the value written on choosing.
            String id = entry.getKey().m_135782_().toString();
            if ("minecraft:player".equals(id)) continue;
            // Vanilla entities in the MISC category are dropped, while modded MISC entities stay
            // and are left to the living check below.
            if (type.m_20674_() == MobCategory.MISC && id.startsWith("minecraft:")) continue;
            if (!SagaChecker.livingType(type)) continue;
            out.add(new SagaPickScreen.Choice(id, SagaNames.fighter(id), SagaNames.mod(id)));
        }
        // Sorting is case-insensitive by shown name, then by mod name, so two fighters both called
        // "Zombie" from different mods keep a stable order.
        out.sort(Comparator.comparing((SagaPickScreen.Choice c) -> c.name().toLowerCase(Locale.ROOT))
                .thenComparing(SagaPickScreen.Choice::detail));
        // The kept group goes in after sorting, at index 0, so it always heads the list; a held
        // value without a leading "#" adds nothing.
        if (heldGroup != null && heldGroup.startsWith("#"))
            out.add(0, new SagaPickScreen.Choice(heldGroup, SagaNames.fighter(heldGroup),
                    Component.m_237115_("gui.cysator.saga_editor.fighter_group_kept").getString()));
        return out;
    }

    /** Every registered item except air, sorted by name. */
    public static List<SagaPickScreen.Choice> items() {
        List<SagaPickScreen.Choice> out = new ArrayList<>();
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getValue() == Items.f_41852_) continue; // air is skipped
            String id = entry.getKey().m_135782_().toString();
            out.add(new SagaPickScreen.Choice(id, SagaNames.item(id), SagaNames.mod(id)));
        }
        out.sort(Comparator.comparing((SagaPickScreen.Choice c) -> c.name().toLowerCase(Locale.ROOT))
                .thenComparing(SagaPickScreen.Choice::detail));
        return out;
    }

    /** The places a quest can take place in: "anywhere" first when asked, then every dimension in the list. */
    public static List<SagaPickScreen.Choice> places(JsonObject list, boolean anywhere) {
        List<SagaPickScreen.Choice> out = new ArrayList<>();
        // The anywhere entry is added before and outside the sorted list, so it stays first
        // whatever its translated name.
        if (anywhere) out.add(new SagaPickScreen.Choice("",
                Component.m_237115_("gui.cysator.saga_editor.anywhere").getString(),
                Component.m_237115_("gui.cysator.saga_editor.anywhere_note").getString()));
        List<SagaPickScreen.Choice> places = new ArrayList<>();
        // A missing or non-array "dimensions" field gives an empty array, so the result is then
        // just the anywhere entry, or nothing.
        for (JsonElement e : SagaNames.array(list, "dimensions")) {
            String id = e.getAsString();
            places.add(new SagaPickScreen.Choice(id, SagaNames.place(id), SagaNames.mod(id)));
        }
        places.sort(Comparator.comparing(c -> c.name().toLowerCase(Locale.ROOT)));
        out.addAll(places);
        return out;
    }

    /** The people ids in the list, sorted by their shown name. */
    public static List<SagaPickScreen.Choice> people(JsonObject list) {
        List<SagaPickScreen.Choice> out = new ArrayList<>();
        for (JsonElement e : SagaNames.array(list, "people"))
            out.add(new SagaPickScreen.Choice(e.getAsString(), SagaNames.person(e.getAsString()), ""));
        out.sort(Comparator.comparing(c -> c.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Every quest in the index as a "finish this first" pick, this saga's own first. The quest itself, quests already chosen
     *  and broken quests are left out. */
    public static List<SagaPickScreen.Choice> quests(JsonObject list, String ownSaga, int ownId, Set<String> already) {
        // Two buckets keep this saga's quests ahead of the others; within each bucket, order
        // follows the index, not the name.
        List<SagaPickScreen.Choice> own = new ArrayList<>();
        List<SagaPickScreen.Choice> others = new ArrayList<>();
        for (JsonElement s : SagaNames.array(list, "sagas")) {
            JsonObject saga = s.getAsJsonObject();
            String sagaId = SagaNames.text(saga, "id");
            boolean mine = sagaId.equals(ownSaga);
            for (JsonElement q : SagaNames.array(saga, "quests")) {
                JsonObject quest = q.getAsJsonObject();
                int id = SagaNames.whole(quest, "id");
                // Only a primitive true counts as broken; a missing flag or any other shape keeps
                // the quest.
                if (quest.has("broken") && quest.get("broken").isJsonPrimitive()
                        && quest.get("broken").getAsBoolean()) continue;
                // The value written is the saga id and quest id joined by a colon, e.g. "intro:3",
                // which is also the form matched against already.
                String value = sagaId + ":" + id;
                // The quest being edited is dropped only within its own saga, so quest 3 of
                // another saga is still offered.
                if (mine && id == ownId) continue;
                if (already.contains(value)) continue;
                int level = SagaNames.whole(quest, "level");
                // Quests from other sagas name their saga first; a level of 0 or below adds no
                // level text, so an own-saga quest with no level gets an empty detail.
                String detail = (mine ? "" : SagaNames.sagaName(saga) + (level > 0 ? "  -  " : ""))
                        + (level > 0 ? Component.m_237110_("gui.cysator.saga_editor.row.level",
                        new Object[]{SagaNames.number(level)}).getString() : "");
                (mine ? own : others).add(new SagaPickScreen.Choice(value,
                        SagaNames.stepped(saga, quest), detail.strip()));
            }
        }
        own.addAll(others);
        return own;
    }
}
