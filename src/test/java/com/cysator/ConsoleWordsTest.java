/*
 * The console's words for what a player does with the mouse and in play: /give and use, npc and
 * interact, attack, sneak, slot, esc, click on drawn text, quest; each typed as a user types it.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.arena.v2.client.ModeScreen;
import com.cysator.client.utilities.FormEditorScreen;
import com.cysator.divine.BeerusPlanet;
import com.cysator.divine.DestroyerPlanetUnlock;
import com.cysator.form.SparkingServerConfig;
import com.cysator.item.AngelPothala;
import com.cysator.item.SenzuPouchItem;
import com.cysator.skill.UltraSkills;
import com.dragonminez.common.stats.StatsData;

import host.StandInHost;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConsoleWordsTest {

    /**
     * Taken from StartTest for each test instance, as JUnit by default makes a new instance for
     * every test method.
     */
    private final StandInHost host = StartTest.host();

    /**
     * Runs after every test, so a screen one test opened does not stay open and take the input of
     * the next (Play.press relies on the same call to leave no screen).
     */
    @AfterEach
    void closeScreen() {
        host.minecraft().m_91152_(null);
    }

    @Test
    void aGivenDevItemIsUsedFromTheHand() {
        // Run before the give, so what use acts on does not depend on what earlier tests left in
        // the inventory.
        host.player().m_150109_().m_6211_();
        host.run("/give Dev cysator:dev_skills");
        String used = host.run("use");
        // The console prefixes what the client received in chat with [chat]; the whole output is
        // the failure message.
        assertTrue(used.contains("[chat] Unlocked "), used);
    }

    @Test
    void aGivenBlockIsNamedByItsBlock() {
        // The reply names the stack by the block's English name in brackets, with the count as
        // given.
        assertTrue(host.run("/give Dev cysator:kachi_katchin_3 5").contains("Gave 5 [Kachi Katchin Block 3]"));
    }

    @Test
    void theAnnouncerPlacedBesideThePlayerOpensTheBattleMenuAndEscClosesIt() {
        // The same id is used for npc and interact, which is how the console finds the figure it
        // placed.
        host.run("npc tournament_announcer");
        String shown = host.run("interact tournament_announcer");
        assertInstanceOf(ModeScreen.class, host.minecraft().f_91080_, shown);
        // The option shows only if the client also treats the player as an operator, as the
        // failure message says.
        assertTrue(shown.contains("Organise tournament"), "the owner is an op on the client too: " + shown);
        host.run("esc");
        // esc must leave no screen at all, not fall back to another one.
        assertNull(host.minecraft().f_91080_);
    }

    @Test
    void aFormsRowIsClickedWhereItIsDrawnThenEdited() {
        // click matches the label as drawn, so labels from translation keys are resolved through
        // Component in the running language rather than typed as English.
        String utilities = host.run("/cysator utilities");
        assertTrue(utilities.contains(Component.m_237115_("gui.cysator.utilities.kai").getString()), utilities);
        host.run("click " + Component.m_237115_("gui.cysator.utilities.forms").getString());
        // These two labels are typed literally and must match a group and a form row exactly as
        // drawn.
        host.run("click Sage Forms");
        host.run("click Spirit Bomb Sage");
        String edited = host.run("click " + Component.m_237115_("gui.cysator.forms.browser.edit").getString());
        assertInstanceOf(FormEditorScreen.class, host.minecraft().f_91080_, edited);
    }

    @Test
    void aFighterAttackingASummonedZombieBuildsBattleFocus() {
        StatsData data = Play.character("human");
        // Play.character made a created human with full ki and synced it; focus level 1 is what
        // lets a hit build stacks.
        data.getSkills().setSkillLevel(UltraSkills.FOCUS, 1);
        // Stacks are cleared first, so after one hit the count is exactly 1 whatever earlier tests
        // built.
        UltraSkills.resetForTest(host.player().m_20148_());
        host.run("/summon minecraft:zombie");
        try {
            String hit = host.run("attack zombie");
            assertEquals(1, UltraSkills.focusStacks(host.player().m_20148_()), hit);
        } finally {
            // The level goes back to 0 even when the assert fails, as the stats stay with the
            // shared player.
            data.getSkills().setSkillLevel(UltraSkills.FOCUS, 0);
        }
    }

    @Test
    void anAttackedZombieBehindThePlayerIsFacedAndShownOnTheTargetPanel() {
        // The zombie is summoned at z 0.5 and the player moved to z 2.5; with both angles at 0 the
        // zombie is behind the player, so attack must turn to reach it.
        host.run("/tp 40.5 64 0.5");
        host.run("/summon minecraft:zombie");
        host.run("/tp 40.5 64 2.5");
        host.player().m_146922_(0F);
        host.player().m_146926_(0F);
        try {
            String hit = host.run("attack zombie");
            // The panel line gives distance, name and health out of 20: 2m is the 2.5 minus 0.5
            // gap; (?s) lets .* cross lines and \b keeps 20 from matching the start of a longer
            // number.
            assertTrue(hit.matches("(?s).*2m, Zombie, \\d+ / 20\\b.*"), hit);
        } finally {
            // When the client holds an entity in f_91076_, the entity with that id is removed from
            // the server level, so the zombie does not stay for later tests.
            if (host.minecraft().f_91076_ != null) host.player().m_9236_().m_6815_(host.minecraft().f_91076_.m_19879_()).m_146870_();
            // Back at 0.5 64 0.5 with both angles at 0, where the other tests start.
            host.run("/tp 0.5 64 0.5");
            host.player().m_146922_(0F);
            host.player().m_146926_(0F);
        }
    }

    @Test
    void theSenzuPouchPickedAndUsedWhileSneakingStoresTheBeans() {
        host.player().m_150109_().m_6211_();
        // Beans are given first, so the pouch goes to the next slot; slot 2 then selects the
        // pouch, so console slots count from 1.
        host.run("/give Dev dragonminez:senzu_bean 3");
        host.run("/give Dev cysator:senzu_pouch");
        host.run("slot 2");
        // sneak toggles: the second sneak in finally stops sneaking again.
        host.run("sneak");
        try {
            host.run("use");
            // The beans are counted on the client's held stack, so this also checks that the
            // change reached the client.
            assertEquals(3, SenzuPouchItem.beansIn(host.minecraft().f_91074_.m_21205_()));
        } finally {
            host.run("sneak");
        }
    }

    @Test
    void aGiftTooLargeForTheBagDropsItemsTheClientSees() {
        host.player().m_150109_().m_6211_();
        host.run("/give Dev cysator:dev_skills 40");
        // One tick lets the items that did not fit reach the client as entities.
        String ticked = host.run("tick 1");
        try {
            // The tick must report no failure, and the client level must hold an item entity with
            // a non-empty stack.
            assertTrue(!ticked.contains("failed") && java.util.stream.StreamSupport.stream(host.minecraft().f_91073_.m_104735_().spliterator(), false)
                    .anyMatch(e -> e instanceof net.minecraft.world.entity.item.ItemEntity item && !item.m_32055_().m_41619_()), ticked);
        } finally {
            host.player().m_150109_().m_6211_();
            // Dropped item entities are removed from the server level so later counts of entities
            // are not disturbed.
            for (var e : host.player().m_284548_().m_142646_().m_142273_()) if (e instanceof net.minecraft.world.entity.item.ItemEntity) e.m_146870_();
        }
    }

    @Test
    void aSummonedFoxIsNamedFox() {
        String summoned = host.run("/summon minecraft:fox");
        // Foxes are removed before the assert, so a failure still leaves none behind.
        for (var e : host.player().m_284548_().m_142646_().m_142273_()) if (e instanceof net.minecraft.world.entity.animal.Fox) e.m_146870_();
        assertTrue(summoned.contains("Summoned new Fox"), summoned);
    }

    @Test
    void twoGivenAngelPothalaHalvesPairWithinASecond() {
        host.player().m_150109_().m_6211_();
        host.run("/give Dev cysator:angel_pothala_left");
        host.run("/give Dev cysator:angel_pothala_right");
        // 20 ticks is one second at 20 ticks per second, the window the pairing must fit in.
        host.run("tick 20");
        int pair = AngelPothala.pairNumber(host.player().m_150109_().m_8020_(0));
        // 0 counts as no pair; both halves in the first two slots must carry the same non-zero
        // number.
        assertNotEquals(0, pair);
        assertEquals(pair, AngelPothala.pairNumber(host.player().m_150109_().m_8020_(1)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void finishingTheBeerusSagasFifthQuestUnlocksHisPlanet() {
        // The option is found by its path in the server config spec and turned on for this test
        // only; finally turns it off again.
        Object own = SparkingServerConfig.SPEC.getValues().get(List.of("compatibility", "noea", "beerusPlanet"));
        ((ForgeConfigSpec.ConfigValue<Boolean>) own).set(true);
        // DestroyerPlanetUnlock.TAG is cleared first, so the assert sees the quest's doing and not
        // a tag from an earlier test.
        host.player().m_20137_(DestroyerPlanetUnlock.TAG);
        try {
            host.run("quest beerus_saga 5");
            assertTrue(BeerusPlanet.unlocked(host.player()));
        } finally {
            ((ForgeConfigSpec.ConfigValue<Boolean>) own).set(false);
        }
    }

    @Test
    void aSparIsWonByBlowsAfterATeleportToTheFighter() {
        Play.character("human");
        host.run("npc tournament_announcer");
        // The announcer opens a spar against saga_cui; 100 ticks let Cui appear before the
        // nearest-entity selector finds him.
        com.cysator.divine.SparkingNetwork.startSparring("tournament_announcer", "saga_cui", "matched");
        host.run("tick 100");
        String shown = host.run("/tp @e[type=dragonminez:saga_cui,limit=1,sort=nearest]");
        assertTrue(shown.contains("Teleported Dev to Cui"), shown);
        StringBuilder fight = new StringBuilder();
        // Cui strikes back; the player outlasts him, as his blows are not what is checked here.
        host.player().m_20331_(true);
        // At most 200 rounds of one attack and 10 ticks, stopping as soon as the win line appears;
        // all output is kept for the failure message.
        for (int blow = 0; blow < 200 && !fight.toString().contains("You won the spar!"); blow++) {
            fight.append(host.run("attack saga_cui")).append(host.run("tick 10"));
        }
        // Turned off before the asserts, so a lost spar does not leave the player protected for
        // later tests.
        host.player().m_20331_(false);
        assertTrue(fight.toString().contains("You won the spar!"), fight.toString());
        // The teleport home also checks that the player can still be moved once the spar ends.
        assertTrue(host.run("/tp 0.5 64 0.5").contains("Teleported Dev to 0.5, 64.0, 0.5"));
    }
}
