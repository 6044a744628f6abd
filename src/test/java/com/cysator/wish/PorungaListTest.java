/*
 * Writes a two-wish porunga.json into the world's dragonminez/wishes folder, fires the
 * server-started handler and reads the file back. The wish giving cysator:super_dragon_ball_radar
 * must be gone and the apple wish kept. The file is deleted at the end.
 */
package com.cysator.wish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;

/** When the server has started, dead wishes are taken out of the world's Porunga list. */
class PorungaListTest {

    @Test
    void aDeadWishIsDroppedAtServerStart() throws Exception {
        Path file = Play.host().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes/porunga.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"type\":\"item\",\"name\":\"wish.old\",\"itemId\":\"cysator:super_dragon_ball_radar\",\"count\":1},"
                + "{\"type\":\"item\",\"name\":\"wish.kept\",\"itemId\":\"minecraft:apple\",\"count\":1}]");
        // The handler is called directly with a new event rather than waiting for a real server
        // start.
        PorungaList.onServerStarted(new ServerStartedEvent(Play.host().server()));
        String list = Files.readString(file);
        assertFalse(list.contains("super_dragon_ball_radar"), list);
        assertTrue(list.contains("wish.kept"), list);
        Files.delete(file);
    }
}
