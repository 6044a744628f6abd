/*
 * The utilities: /cysator utilities opens the hub, its Form Browser lists the stack groups, the form editor answers with its catalogue,
 * a form's dodge turns blows aside, a login takes the skills of deleted lines off the player, the
 * saga editor makes a saga on the world's disk, and names the server edits reach the client's
 * form names.
 */
package com.cysator.utilities;

import static com.cysator.quest.QuestPlay.host;
import static com.cysator.quest.QuestPlay.player;
import static com.cysator.quest.QuestPlay.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.client.utilities.FormNames;
import com.cysator.client.utilities.UtilitiesClient;
import com.cysator.client.utilities.saga.SagaClient;
import com.cysator.net.SagaRequestC2SPacket;
import com.cysator.net.UtilitiesRequestC2SPacket;
import com.cysator.quest.QuestPlay;
import com.dragonminez.common.init.MainEntities;

import java.nio.file.Files;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/**
 * The tests share one QuestPlay host and player. Several of them close screens, clear what the
 * player was told, or undo their edits in finally blocks so no state carries over.
 */
class UtilitiesJobsTest {

    @Test
    void theHubOpens() {
        run("/cysator utilities");
        assertEquals("UtilitiesScreen", QuestPlay.screen());
    }

    /** The Form Browser lists DragonMineZ' stack groups, read from config/dragonminez/forms, under All races. */
    @Test
    void theFormBrowserListsTheStackGroups() {
        // Only the text returned by the All races click is checked. The two esc steps close the
        // screens for the tests after this one.
        run("/cysator utilities", "click Forms", "scroll -10 Namekian");
        String shown = run("click All races");
        run("esc", "esc");
        assertTrue(shown.contains("Kaioken, 3 forms"), shown);
    }

    @Test
    void theFormEditorAnswersWithItsCatalogue() throws InterruptedException {
        Thread.sleep(150);
        // A request with code 0 and empty fields is answered with the catalogue, which the client
        // holds once a tick has run.
        QuestPlay.send(new UtilitiesRequestC2SPacket(0, "", "", ""));
        run("tick");
        assertTrue(UtilitiesClient.catalogue().has("races"), UtilitiesClient.catalogue().toString());
    }

    @Test
    void typingInAQuestUnlocksItsSave() throws InterruptedException {
        // Walks the saga screens to the first Goku Black quest's editor and types " edited" into
        // it, so the quest has a change to save. Save and Save a copy each run with a tick after
        // them.
        run("/cysator utilities", "click Sagas", "tick", "scroll -5 Frieza Saga", "click Goku Black Saga", "click Open", "tick",
                "click Goku Black Saga: Part 1", "click Edit the quest", "tick", "click Goku Black Saga: Part 1", "type  edited");
        Thread.sleep(150);
        String saved = run("click Save", "tick", "click Save a copy", "tick");
        assertTrue(saved.contains("Saved."), saved);
    }

    @Test
    void aFormsDodgeTurnsBlowsAside() {
        // The player's character is put in the saiyan ssgrades grade2 form, and a dodge entry is
        // stored for that key. A dodge need not happen on every blow, so twelve attacks are made
        // and at least one must be canceled.
        var form = QuestPlay.stats().getCharacter();
        form.setRace("saiyan");
        form.setActiveForm("ssgrades", "grade2");
        FormDodge.put(FormDodge.key("saiyan", "ssgrades", "grade2"), new FormDodge.Entry(0.75, 0.0, 0));
        try {
            int dodged = 0;
            for (int i = 0; i < 12; i++) {
                // Each attack comes from a newly made Saibaman in the player's level.
                var foe = MainEntities.SAGA_SAIBAMAN.get().m_20615_(player().m_284548_());
                var blow = new LivingAttackEvent(player(), player().m_269291_().m_269333_(foe), 4.0F);
                FormDodge.onAttack(blow);
                if (blow.isCanceled()) dodged++;
            }
            assertTrue(dodged > 0, "dodged " + dodged);
            // With no active form, the stored entry no longer matches, so this attack must stay
            // uncanceled.
            form.setActiveForm("", "");
            var plain = new LivingAttackEvent(player(), player().m_269291_().m_269333_(
                    MainEntities.SAGA_SAIBAMAN.get().m_20615_(player().m_284548_())), 4.0F);
            FormDodge.onAttack(plain);
            assertFalse(plain.isCanceled());
        } finally {
            // Putting null for the key and resetting the form run even when an assert fails, so no
            // dodge stays for other tests.
            FormDodge.put(FormDodge.key("saiyan", "ssgrades", "grade2"), null);
            form.setActiveForm("", "");
        }
    }

    @Test
    void aLoginTakesTheSkillsOfDeletedLinesOff() {
        // The skill is given to the player and its line is noted as gone. The login event must
        // then strip that skill.
        QuestPlay.stats().getSkills().setSkillLevel("p5_gone_line", 1);
        FormGone.note("p5_gone_line");
        FormGone.onLogin(new PlayerEvent.PlayerLoggedInEvent(player()));
        assertFalse(QuestPlay.stats().getSkills().hasSkill("p5_gone_line"));
    }

    @Test
    void theSagaEditorMakesASaga() throws Exception {
        // The request carrying the name "Tested Saga" must leave a file in the world's
        // dragonminez/sagas folder. Either file name is accepted, and the folder's listing is the
        // failure message.
        QuestPlay.send(new SagaRequestC2SPacket(8, "", "", "Tested Saga"));
        var sagas = host().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("sagas");
        assertTrue(Files.exists(sagas.resolve("tested_saga_saga.json")) || Files.exists(sagas.resolve("tested_saga.json")),
                String.join(",", Files.list(sagas).map(p -> p.getFileName().toString()).toList()));
        Thread.sleep(150);
        // A code 0 request then fills SagaClient's list, which must now include the new saga.
        QuestPlay.send(new SagaRequestC2SPacket(0, "", "", ""));
        assertTrue(SagaClient.list().toString().contains("Tested Saga"));
    }

    /** The saga editor lists the mod's sagas with their quests, each by its English title. */
    @Test
    void theSagaEditorNamesTheModsQuests() throws Exception {
        run("/cysator utilities", "click Sagas");
        Thread.sleep(150);
        run("scroll -5 Frieza Saga", "click Goku Black Saga");
        String chain = run("click Open");
        assertTrue(chain.contains("Goku Black Saga: Part 1"), chain);
        // No raw "dmz.quest." key may show, only the English titles.
        assertFalse(chain.contains("dmz.quest."), chain);
        run("esc");
    }

    @Test
    void namesTheServerEditsReachTheClient() {
        // A name is set for the p5line group on the server and synced, and after a tick the
        // client's FormNames must return it. The finally block empties it and syncs again, after
        // which the line falls back to "P5line", its id with a capital first letter.
        FormText.put("race.dragonminez.saiyan.group.p5line", "Grades of Might");
        try {
            FormEditing.syncText(host().server());
            run("tick");
            assertEquals("Grades of Might", FormNames.line("saiyan", "p5line", "").getString());
        } finally {
            FormText.put("race.dragonminez.saiyan.group.p5line", "");
            FormEditing.syncText(host().server());
            run("tick");
        }
        assertEquals("P5line", FormNames.line("saiyan", "p5line", "").getString());
    }

    @Test
    void aPathOutsideTheFormFoldersIsRefused() throws InterruptedException {
        QuestPlay.host().minecraft().m_91152_(null);
        Thread.sleep(150);
        QuestPlay.fresh();
        // A relative path that climbs out with ".." must be refused with the path error key.
        QuestPlay.send(new UtilitiesRequestC2SPacket(1, "../../secrets.json", "", ""));
        run("tick");
        assertTrue(QuestPlay.told("gui.cysator.form_editor.err.path"));
    }
}
