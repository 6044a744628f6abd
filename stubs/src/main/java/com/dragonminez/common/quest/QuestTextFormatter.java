/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.quest), which cannot be had here:
   readable names for dimensions, biomes and objectives. */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import net.minecraft.network.chat.Component;

public class QuestTextFormatter {
    public static Component resolveDimensionName(String id) { return Component.m_237113_(pretty(id)); }
    public static Component resolveBiomeName(String id) { return Component.m_237113_(pretty(id)); }
    /** A quest text (a translation key, or the text itself when there is no such key). */
    public static Component displayText(String text) { return Component.m_237115_(text == null ? "" : text); }
    public static Component describeObjective(QuestObjective o) {
        if (o instanceof KillObjective k) return Component.m_237113_("Defeat " + o.getCount() + " " + pretty(k.getEntityId()));
        if (o instanceof TalkToObjective t) return Component.m_237113_("Talk to " + pretty(t.getNpcId()));
        if (o instanceof ItemObjective i) return Component.m_237113_("Bring " + o.getCount() + " " + pretty(i.getItemId()));
        return Component.m_237113_("");
    }
    /** "minecraft:the_nether" -> "The Nether". */
    private static String pretty(String id) {
        if (id == null) return "";
        String s = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) if (!w.isEmpty()) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }
}
