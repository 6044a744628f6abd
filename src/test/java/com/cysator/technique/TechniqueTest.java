/*
 * Tests TechniqueCatalog and the technique keys against DragonMineZ. Every catalog id must be in
 * DragonMineZ' registry. A learned technique is refreshed from its template at login while its
 * bought size level is kept. Slotted techniques pressed on their keys raise the journal's ki and
 * strike totals and spawn a ki blast mirrored on the client. A Galactic Donut hit applies KI_SLOW,
 * and a Tien spar ends with the player hit by a ki projectile.
 */
package com.cysator.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The catalog's techniques are registered in DragonMineZ at setup; learned ones are renewed at login; their hits take effect. */
class TechniqueTest {

    @Test
    void theCatalogIsInDragonMineZsRegistry() {
        Play.host();
        // The size check stops containsAll from passing on an empty catalog.
        assertTrue(TechniqueCatalog.ids().size() > 0);
        assertTrue(PredefinedTechniques.REGISTRY.keySet().containsAll(TechniqueCatalog.ids()));
    }

    @Test
    void aLearnedTechniqueIsRenewedAtLoginKeepingItsBoughtSize() {
        // Only the first catalog id is tested. fresh is built from its template and gives the size
        // a new learner would get.
        String id = TechniqueCatalog.ids().iterator().next();
        KiAttackData fresh = new KiAttackData();
        fresh.setId(id);
        TechniqueCatalog.template(id).accept(fresh);
        KiAttackData learned = new KiAttackData();
        learned.setId(id);
        // learned carries a stored size of 99.0 and size level 2. After the login event its size
        // must equal fresh's plus 0.2, so the stored 99.0 is replaced while the two bought levels
        // count.
        learned.setSize(99.0F);
        learned.setSizeLevel(2);
        Play.stats().getTechniques().unlockTechnique(learned);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Play.player()));
        assertEquals(fresh.getSize() + 0.2F, learned.getSize(), 1e-4);
        // The technique is taken off the shared player afterward.
        Play.stats().getTechniques().getUnlockedTechniques().remove(id);
    }

    /** Techniques equipped in the skills menu are used with their slots' keys: a ki attack is cast and fired with its shot, a strike cast and fired; the journal counts both. */
    @Test
    void aSlottedTechniqueIsUsedWithItsKey() {
        Techniques owned = Play.character("human").getTechniques();
        // Unlocked techniques and equipped slots are emptied first, so the two clicks below fill
        // the slots behind technique_1 and technique_2.
        owned.getUnlockedTechniques().clear();
        Arrays.fill(owned.getEquippedSlots(), null);
        owned.unlockTechnique(PredefinedTechniques.REGISTRY.get("galactic_donut"));
        owned.unlockTechnique(PredefinedTechniques.STRIKE_REGISTRY.get("hammer_drop"));
        Play.sync();
        // Every step's output is gathered in used, which serves as the message of the asserts
        // below. A failure therefore shows what the menu, keys and tick printed.
        String used = Play.run("/cysator test menu skills") + Play.run("click Galactic Donut") + Play.run("click Hammer Drop") + Play.run("esc");
        Journal.State journal = Journal.of(Play.player());
        // The totals are read after equipping and before the presses, so only the presses count.
        // That is one ki attack for the donut, and two strikes for the Hammer Drop, which is both
        // cast and fired.
        long ki = journal.total(Missions.Trigger.KI_ATTACKS), strikes = journal.total(Missions.Trigger.STRIKES);
        used += Play.press("technique_1") + Play.press("technique_2") + Play.run("tick");
        assertEquals(ki + 1, journal.total(Missions.Trigger.KI_ATTACKS), used);
        assertEquals(strikes + 2, journal.total(Missions.Trigger.STRIKES), used);
        // Exactly one galactic_donut blast must be within 4 of the player after the tick.
        List<KiBlastEntity> shots = Play.player().m_9236_().m_6443_(KiBlastEntity.class, Play.player().m_20191_().m_82400_(4.0),
                shot -> "galactic_donut".equals(shot.getTechniqueId()));
        assertEquals(1, shots.size(), used);
        // its copy in the client's level carries its technique and colours, by which TechniqueFx trails it
        Entity copy = net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(shots.get(0).m_19879_());
        assertTrue(copy instanceof KiBlastEntity c && "galactic_donut".equals(c.getTechniqueId())
                && c.getColorBorder() == shots.get(0).getColorBorder(), used);
        // The blast is discarded so it cannot hit anything in later tests.
        shots.get(0).m_146870_();
    }

    /** A Galactic Donut that hits binds the foe (UltraTechniques on the hurt event). */
    @Test
    void aGalacticDonutHitBindsTheFoe() {
        Play.run("/cysator spawn saga_hit");
        LivingEntity foe = Play.player().m_9236_().m_6443_(LivingEntity.class, Play.player().m_20191_().m_82400_(8.0),
                e -> e.getPersistentData().m_128441_(BattlePowerApply.TAG)).get(0);
        KiBlastEntity donut = MainEntities.KI_BLAST.get().m_20615_(Play.player().m_9236_());
        // The donut is never spawned. It is passed with the player to m_269104_ to make the source
        // of a 1-point hit, and that hit alone must apply KI_SLOW.
        donut.setTechniqueId("galactic_donut");
        foe.m_6469_(Play.player().m_269291_().m_269104_(donut, Play.player()), 1.0F);
        assertTrue(foe.m_21023_(MainEffects.KI_SLOW.get()));
        foe.m_146870_();
    }

    /** A Galactic Donut fired with its key at a zombie the player faces flies to it: the zombie is hurt and bound. */
    @Test
    void aFiredGalacticDonutHurtsAndBindsTheZombieFaced() {
        Techniques owned = Play.character("human").getTechniques();
        owned.getUnlockedTechniques().clear();
        Arrays.fill(owned.getEquippedSlots(), null);
        owned.unlockTechnique(PredefinedTechniques.REGISTRY.get("galactic_donut"));
        Play.sync();
        var p = Play.player();
        // The zombie is summoned, the player is moved 2 along z and interact zombie is run. The
        // five ticks after the key press give the donut time to reach the zombie.
        String seen = Play.run("/cysator test menu skills") + Play.run("click Galactic Donut") + Play.run("esc")
                + Play.run("/summon minecraft:zombie")
                + Play.run("/tp " + p.m_20185_() + " " + p.m_20186_() + " " + (p.m_20189_() + 2.0)) + Play.run("interact zombie");
        // The zombie is taken from within 4 of the player before the shot, so the same entity is
        // checked afterward.
        Zombie zombie = p.m_9236_().m_6443_(Zombie.class, p.m_20191_().m_82400_(4.0), e -> true).get(0);
        seen += Play.press("technique_1") + Play.run("tick 5");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), seen);
        assertTrue(zombie.m_21023_(MainEffects.KI_SLOW.get()), seen);
        zombie.m_146870_();
    }

    /** A saga foe casts its ki technique at its target: Tien's Dodonpa, in a spar with him, hurts the player. */
    @Test
    void aSagaFoesKiTechniqueHurtsThePlayer() {
        Play.character("human");
        List<Entity> shooters = new ArrayList<>();
        // The listener records the attacker of each hurt on the player whose direct source is a ki
        // projectile.
        Consumer<LivingHurtEvent> spy = e -> {
            if (e.getEntity() == Play.player() && e.getSource().m_7640_() instanceof AbstractKiProjectile) shooters.add(e.getSource().m_7639_());
        };
        MinecraftForge.EVENT_BUS.addListener(spy);
        try {
            String seen = Play.run("npc master_tien") + Play.run("interact master_tien") + Play.run("click Spar")
                    + Play.run("click Tien") + Play.run("click EASY") + Play.run("click FIGHT");
            // Up to 12 rounds of 20 ticks (240 ticks at most) wait for the first ki hit. The loop
            // ends as soon as one is recorded.
            for (int i = 0; i < 12 && shooters.isEmpty(); i++) seen += Play.run("tick 20");
            assertFalse(shooters.isEmpty(), seen);
            // The first recorded shooter must be of type cysator:saga_cl_tien.
            assertEquals("cysator:saga_cl_tien", String.valueOf(net.minecraft.world.entity.EntityType.m_20613_(shooters.get(0).m_6095_())), seen);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(spy);
            // Even after a failure, the player goes back to 0 64 0 and one tick runs before the
            // next test.
            Play.run("/tp 0 64 0");
            Play.run("tick");
        }
    }
}
