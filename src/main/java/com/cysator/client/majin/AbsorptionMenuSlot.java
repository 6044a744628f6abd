/*
 * Adds the absorption button to the utility menu once client setup runs, and reads the local
 * player's absorption state each time the menu asks. render hides the button until something is
 * stored, and otherwise shows either the worn body or the stored count. sparkingChildren expands
 * the same state into one AbsorptionEntryNode per entry, plus a revert tile at the end. Clicks on
 * the button and on its tiles all end in SparkingNetwork.requestAbsorption, with either an index
 * or a negative code.
 */
package com.cysator.client.majin;

import com.cysator.client.AbsorptionClientState;
import com.cysator.divine.SparkingNetwork;
import com.cysator.majin.AbsorptionState;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The Majin Energy utility. Its sparking children are the stored absorptions plus, while one is
 * worn, a revert tile.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbsorptionMenuSlot implements IUtilityMenuSlot, SparkingRadialSlot {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/radial/absorption.png");

    /**
     * Private, so the single instance is the one registered in onClientSetup.
     */
    private AbsorptionMenuSlot() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread rather than on the parallel setup
        // worker.
        event.enqueueWork(() -> UtilityMenuScreen.addMenuSlot(new AbsorptionMenuSlot()));
    }

    @Override
    public ButtonInfo render(StatsData d) {
        AbsorptionState set = current();
        if (set == null || set.isEmpty())
            return new ButtonInfo();   // nothing absorbed yet: no tile

        // A null activeEntry() means nothing is worn, which chooses the title and stored-count
        // text over the worn name.
        AbsorptionState.Entry worn = set.activeEntry();
        Component label = worn == null
                ? Component.m_237115_("gui.cysator.absorb.title")
                : Component.m_237113_(worn.name());
        Component status = worn == null
                ? Component.m_237110_("gui.cysator.absorb.stored", set.entries().size())
                : Component.m_237115_("gui.cysator.absorb.worn");
        return new ButtonInfo(label, status, worn != null);
    }

    @Override
    public void handle(StatsData d, boolean rightClick) {
        // Right click sends -1 (revert), left click sends -2.
        SparkingNetwork.requestAbsorption(rightClick ? -1 : -2);
    }

    @Override
    public boolean hasRightClickAction(StatsData d) {
        AbsorptionState set = current();
        // -1 is the state's nothing-worn value, so the right-click revert is offered only while a
        // body is worn.
        return set != null && set.activeIndex() != -1;
    }

    @Override
    public List<RadialNode> sparkingChildren(StatsData d) {
        AbsorptionState set = current();
        if (set == null || set.isEmpty()) return List.of();
        List<RadialNode> out = new ArrayList<>();
        List<AbsorptionState.Entry> entries = set.entries();
        for (int i = 0; i < entries.size(); i++)
            out.add(new AbsorptionEntryNode(i, entries.get(i), set.activeIndex() == i));
        if (set.activeIndex() != -1)
            out.add(new AbsorptionEntryNode(-1, null, false));   // the revert tile
        return out;
    }

    @Override public ResourceLocation sparkingIcon(StatsData d) { return ICON; }

    private static AbsorptionState current() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null while mc.f_91074_ is null, which is why every caller checks for null before
        // using the state.
        return mc.f_91074_ == null ? null : AbsorptionClientState.of(mc.f_91074_.m_19879_());
    }
}
