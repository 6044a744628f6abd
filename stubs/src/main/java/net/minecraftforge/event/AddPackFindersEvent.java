/* Stand-in for Minecraft Forge (net.minecraftforge.event), which cannot be had here: posted on the mod bus once per pack
 * type; a listener adds a source, which is handed a consumer to give its packs to. The host runs the sources with
 * findPacks. */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(Consumer<Consumer<Pack>> source) {
        sources.add(source);
    }

    /** For the host: the packs the added sources give. */
    public List<Pack> findPacks() {
        List<Pack> packs = new ArrayList<>();
        for (Consumer<Consumer<Pack>> source : sources) source.accept(packs::add);
        return packs;
    }
}
