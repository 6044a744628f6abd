/*
 * Reorders the quest tree screen's saga catalog and locks dball_saga until every buu_saga quest is
 * complete. Each time rebuildNavigatorEntries or getSagaCatalogEntry reads SAGA_CATALOG, a new
 * list is returned in three parts. First come the catalog entries plus entries built for loaded
 * sagas the catalog lacks, with dball_saga placed right after buu_saga. Then come movies_saga and
 * coming-soon entries whose saga is not loaded. The entry type is reached only by reflection, so
 * its id, comingSoon and constructor are looked up once and cached in static fields. If anything
 * fails, the unchanged catalog is returned.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.dragonminez.client.gui.character.QuestTreeScreen", remap = false)
public abstract class SagaOrderMixin {

    private static final String OUR_SAGA = "dball_saga";

    private static final String AFTER_SAGA = "buu_saga";

    /**
     * Entries with these ids always go to the back group, even when their saga is loaded.
     */
    private static final List<String> TO_BACK = List.of("movies_saga");

    @Shadow
    private StatsData statsData;

    /**
     * Taken from the class of the first entry seen. Every later entry is assumed to share that
     * class.
     */
    private static Method cysator$idOf;

    private static Method cysator$soon;

    /**
     * Built from the first template entry's class the first time a missing saga needs an entry.
     */
    private static Constructor<?> cysator$blueprint;

    /**
     * Shared by the sort and build paths, so only the very first failure of either is logged.
     */
    private static boolean cysator$warned;

    /**
     * Orders loaded sagas so each one follows its previous saga, working in repeated passes over
     * what is left. A saga is held back only while its previousSagaId names a loaded saga that is
     * not yet placed. A null, empty or unloaded previous id never holds it back. For example, with
     * map order b, a where b requires a: the first pass skips b and places a, and the second pass
     * places b, giving a, b.
     */
    private static List<Map.Entry<String, Saga>> cysator$chainOrder(Map<String, Saga> loaded) {
        List<Map.Entry<String, Saga>> pending = new ArrayList<>(loaded.entrySet());
        List<Map.Entry<String, Saga>> ordered = new ArrayList<>();
        Set<String> placed = new HashSet<>();

        while (!pending.isEmpty()) {
            boolean progress = false;
            Iterator<Map.Entry<String, Saga>> it = pending.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Saga> e = it.next();
                Saga.SagaRequirements req = e.getValue().getRequirements();
                String previous = req == null ? null : req.previousSagaId();
                if (previous != null && !previous.isEmpty()
                        && !placed.contains(previous) && loaded.containsKey(previous)) continue;
                ordered.add(e);
                placed.add(e.getKey());
                it.remove();
                progress = true;
            }
            // A pass that places nothing means the remaining sagas require each other in a cycle.
            // Appending them in map order ends the loop, which would otherwise never finish.
            if (!progress) {
                ordered.addAll(pending);
                break;
            }
        }

        return ordered;
    }

    @Redirect(method = {"rebuildNavigatorEntries", "getSagaCatalogEntry"},
            at = @At(value = "FIELD",
                    target = "Lcom/dragonminez/client/gui/character/QuestTreeScreen;SAGA_CATALOG:Ljava/util/List;",
                    opcode = Opcodes.GETSTATIC), remap = false)
    private List<?> cysator$sortCatalog() {
        List<?> catalog = cysator$catalog();
        try {
            Map<String, Saga> loaded = QuestRegistry.getClientSagas();

            // Starts from a copy, so the static catalog list itself is never changed.
            List<Object> complete = new ArrayList<>(catalog);
            Set<String> inCatalog = new HashSet<>();
            for (Object e : catalog) inCatalog.add(cysator$idOf(e));
            for (Map.Entry<String, Saga> e : cysator$chainOrder(loaded)) {
                if (!inCatalog.contains(e.getKey())) {
                    // A null from build, for example when the catalog is empty, simply leaves that
                    // saga out.
                    Object built = cysator$build(catalog, e.getKey(), e.getValue());
                    if (built != null) complete.add(built);
                }
            }

            List<Object> center = new ArrayList<>();
            List<Object> back = new ArrayList<>();
            Object classic = null;
            // Each entry lands in exactly one group. dball_saga is held aside. An entry goes to
            // center if it is not in TO_BACK and is either not coming soon or already loaded.
            // Everything else goes to back. For example, a coming-soon entry whose saga is in the
            // client registry stays in center.
            for (Object entry : complete) {
                String id = cysator$idOf(entry);
                if (OUR_SAGA.equals(id)) {
                    classic = entry;
                } else if (!TO_BACK.contains(id)
                        && (!cysator$soon(entry) || loaded.containsKey(id))) {
                    center.add(entry);
                } else {
                    back.add(entry);
                }
            }

            List<Object> ordered = new ArrayList<>();
            for (Object entry : center) {
                ordered.add(entry);
                // Inserted once, right after the buu_saga entry, and then cleared so it cannot be
                // added twice.
                if (classic != null && AFTER_SAGA.equals(cysator$idOf(entry))) {
                    ordered.add(classic);
                    classic = null;
                }
            }
            // If buu_saga is not in center, dball_saga ends the center group, still ahead of the
            // back entries.
            if (classic != null) ordered.add(classic);

            ordered.addAll(back);
            return ordered;
        } catch (Exception e) {
            if (!cysator$warned) {
                cysator$warned = true;
                CysaTor.LOGGER.error("[Sagas] Order left unchanged: {}", e.toString());
            }
            return catalog;
        }
    }

    /**
     * Builds a catalog entry through the (String, String, boolean) constructor, passing the id, a
     * display name and false. It returns null if the template is empty or construction throws.
     */
    private static Object cysator$build(List<?> template, String id, Saga saga) {
        try {
            if (template.isEmpty()) return null;
            if (cysator$blueprint == null) {
                cysator$blueprint = template.get(0).getClass()
                        .getDeclaredConstructor(String.class, String.class, boolean.class);
                cysator$blueprint.setAccessible(true);
            }
            // A saga name is resolved as a translation key. Without a saga or a name, the id
            // itself is shown.
            String name = saga != null && saga.getName() != null
                    ? Component.m_237115_(saga.getName()).getString() : id;
            return cysator$blueprint.newInstance(id, name, false);
        } catch (Exception e) {
            if (!cysator$warned) {
                cysator$warned = true;
                CysaTor.LOGGER.error("[Sagas] {} could not be registered: {}", id, e.toString());
            }
            return null;
        }
    }

    /**
     * Only Boolean.TRUE counts as coming soon. A null or false result does not.
     */
    private static boolean cysator$soon(Object entry) throws Exception {
        if (cysator$soon == null) {
            cysator$soon = entry.getClass().getDeclaredMethod("comingSoon");
            cysator$soon.setAccessible(true);
        }
        return Boolean.TRUE.equals(cysator$soon.invoke(entry));
    }

    /**
     * Read by reflection on every call rather than cached. On failure it returns an empty list,
     * which also makes build return null for every missing saga.
     */
    private static List<?> cysator$catalog() {
        try {
            Field fieldRef = Class
                    .forName("com.dragonminez.client.gui.character.QuestTreeScreen")
                    .getDeclaredField("SAGA_CATALOG");
            fieldRef.setAccessible(true);
            return (List<?>) fieldRef.get(null);
        } catch (Exception e) {
            CysaTor.LOGGER.debug("[SagaOrderMixin] recovering from {}", e.toString());
            return List.of();
        }
    }

    private static String cysator$idOf(Object entry) throws Exception {
        if (cysator$idOf == null) {
            cysator$idOf = entry.getClass().getDeclaredMethod("id");
            cysator$idOf.setAccessible(true);
        }
        return (String) cysator$idOf.invoke(entry);
    }

    /**
     * Only for dball_saga, the unlock answer becomes whether all buu_saga quests are completed.
     * Other sagas, or a missing statsData, fall through to the original check. If the check
     * throws, the saga is reported as unlocked.
     */
    @Inject(method = "isSagaUnlockedByPreviousCompletion", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void cysator$unlockClassic(Saga saga, CallbackInfoReturnable<Boolean> ret) {
        if (saga == null || !OUR_SAGA.equals(saga.getId()) || this.statsData == null) return;
        try {
            ret.setReturnValue(cysator$through(this.statsData.getPlayerQuestData(), AFTER_SAGA));
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Classic] Unlock state cannot be determined.", e);
            ret.setReturnValue(true);
        }
    }

    /**
     * While buu_saga is incomplete, the lock tooltip names buu_saga as the saga to finish. Once it
     * is complete, or if building the tooltip throws, nothing is set and the original tooltip is
     * used.
     */
    @Inject(method = "getSagaLockTooltip", at = @At("HEAD"), cancellable = true, remap = false)
    private void cysator$classicHint(Saga saga, CallbackInfoReturnable<Component> ret) {
        if (saga == null || !OUR_SAGA.equals(saga.getId()) || this.statsData == null) return;
        try {
            PlayerQuestData pqd = this.statsData.getPlayerQuestData();
            if (cysator$through(pqd, AFTER_SAGA)) return;

            Saga before = QuestRegistry.getClientSagas().get(AFTER_SAGA);
            // Falls back to a fixed English name when buu_saga is not loaded or has no name.
            String name = before != null && before.getName() != null
                    ? Component.m_237115_(before.getName()).getString() : "Buu Saga";
            ret.setReturnValue(Component.m_237110_(
                    "gui.dragonminez.quest_tree.saga_locked.tooltip", name));
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Classic] Lock hint cannot be built.", e);
        }
    }

    /**
     * Returns true only when the saga is loaded, has at least one quest, and every one of its saga
     * quest keys is completed. A missing or empty saga gives false, which keeps dball_saga locked.
     */
    private static boolean cysator$through(PlayerQuestData pqd, String sagaId) {
        Saga saga = QuestRegistry.getClientSagas().get(sagaId);
        if (saga == null || saga.getQuests() == null || saga.getQuests().isEmpty()) return false;
        for (Quest q : saga.getQuests()) {
            if (!pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, q.getId()))) return false;
        }
        return true;
    }
}
