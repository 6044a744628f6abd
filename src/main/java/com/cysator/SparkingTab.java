/*
 * Registers one creative tab with a title taken from a translation key built from MOD_ID and an
 * icon made from the dev_everything item. Its contents are SparkingItems.everything() followed by
 * SparkingBlocks.everything().
 */
package com.cysator;

import com.cysator.block.SparkingBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * One creative tab, holding every item and every block item of the mod.
 */
public final class SparkingTab {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, CysaTor.MOD_ID);

    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup." + CysaTor.MOD_ID + ".main"))
            .m_257737_(() -> new ItemStack((ItemLike) SparkingItems.DEV_EVERYTHING.get()))
            .m_257501_((parameters, output) -> {
                // Items go in first, then blocks, each in its list order. Because both lists are
                // read inside this callback, anything added to either everything() shows up here
                // without changes to this file.
                SparkingItems.everything().forEach(item -> output.m_246326_((ItemLike) item.get()));
                SparkingBlocks.everything().forEach(item -> output.m_246326_((ItemLike) item.get()));
            })
            .m_257652_());

    private SparkingTab() {}
}
