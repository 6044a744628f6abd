/*
 * Gives each player a 27-place storage room kept in their persisted data, with more rows unlocked
 * at higher tiers. `register` creates the menu type used on the client. `use` opens the menu on
 * the server with a room built by `room` and sends the allowed place count to the client. `room`
 * loads the saved stacks and attaches a listener that writes the whole room back through `keep` on
 * every change. `count` reads the saved list directly, without opening a room.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffBond;
import com.cysator.sound.UltraSounds;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The staff's keeping: a per-player storage room saved in the player's persisted data. Higher tiers
 * open more rows of it.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StaffKeeping {
    private StaffKeeping() {}

    /**
     * Three rows of nine places in total; `FIRST` is one row and `SECOND` is two.
     */
    public static final int PLACES = 27;
    public static final int FIRST = 9;
    public static final int SECOND = FIRST * 2;
    public static final int SECOND_TIER = 4;
    public static final int ALL_TIER = 7;

    private static final String KEPT = "cysator_staff_keeping";

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("cysator", "staff_keeping");
    /**
     * Stays null until the registry event runs.
     */
    private static MenuType<StaffPocketMenu> type;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.MENU_TYPES, h -> {
            // On the client the menu wraps a blank full-size container and reads the place count
            // that `use` wrote into the buffer.
            type = IForgeMenuType.create((id, inv, buf) -> new StaffPocketMenu(id, inv, new SimpleContainer(PLACES), buf.m_130242_()));
            h.register(ID, type);
        });
    }

    public static MenuType<StaffPocketMenu> type() { return type; }

    public static int places(int tier) {
        // Tier 3 gives 9 places, tiers 4 to 6 give 18, and tier 7 and above give 27.
        return tier >= ALL_TIER ? PLACES : tier >= SECOND_TIER ? SECOND : FIRST;
    }

    /** A staff cannot be stored in its own keeping. */
    public static boolean fits(ItemStack stack) { return !AngelStaffBond.isStaff(stack); }

    public static SimpleContainer room(Player player) {
        SimpleContainer room = new SimpleContainer(PLACES);
        // Reads the list of compound entries (tag type 10); a missing list yields no entries.
        ListTag kept = player.getPersistentData().m_128469_("PlayerPersisted").m_128437_(KEPT, 10);
        for (Tag tag : kept) {
            CompoundTag row = (CompoundTag) tag;
            // The slot byte is masked to 0–255, and any entry at 27 or above is ignored.
            int at = row.m_128445_("Place") & 255;
            if (at < PLACES) room.m_6836_(at, ItemStack.m_41712_(row));
        }
        // Save back on every change.
        room.m_19164_(c -> keep(player, room));
        return room;
    }

    /**
     * Saves only non-empty stacks, each tagged with its place. When nothing remains the key is
     * removed rather than left as an empty list.
     */
    private static void keep(Player player, SimpleContainer room) {
        ListTag out = new ListTag();
        for (int i = 0; i < room.m_6643_(); i++) {
            ItemStack stack = room.m_8020_(i);
            if (!stack.m_41619_()) {
                CompoundTag where = new CompoundTag();
                where.m_128344_("Place", (byte) i);
                out.add(stack.m_41739_(where));
            }
        }
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        if (out.isEmpty()) persisted.m_128473_(KEPT); else persisted.m_128365_(KEPT, out);
        // Putting the compound back attaches a `PlayerPersisted` tag that was created new because
        // it was absent.
        data.m_128365_("PlayerPersisted", persisted);
    }

    /** How many of an item the room holds. */
    public static int count(Player player, Item item) {
        // Reads from saved data, so it reflects the room as of its last save.
        int total = 0;
        for (Tag tag : player.getPersistentData().m_128469_("PlayerPersisted").m_128437_(KEPT, 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) tag);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    public static Outcome use(ServerPlayer player, int tier) {
        // The room always loads all 27 places; the tier's count goes separately to the menu and to
        // the client buffer.
        int places = places(tier);
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inv, who) -> new StaffPocketMenu(id, inv, room(who), places),
                        Component.m_237115_("gui.cysator.angel_staff.fn." + AngelStaff.Function.KEEPING.id())),
                buf -> buf.m_130130_(places));
        player.m_284548_().m_5594_(null, player.m_20183_(), UltraSounds.STAFF_KEEPING.get(), SoundSource.PLAYERS, 0.9f, 1f);
        // Opening the room needs no chat or status message.
        return Outcome.SILENT;
    }
}
