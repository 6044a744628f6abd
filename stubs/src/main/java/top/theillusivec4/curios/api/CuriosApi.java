/* Stand-in for Curios (top.theillusivec4.curios.api), which cannot be had here: the curios each living entity wears, held in a map keyed by the entity and saved with a player's data (save, load); equip and unequip post the Curios events on the Forge bus. */
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, Handler> WORN = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {}

    /** The wearer's curio slots; every living entity has them. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        Handler handler = WORN.computeIfAbsent(entity, Handler::new);
        return LazyOptional.of(() -> handler);
    }

    /** Puts a stack in the next place of a slot type, after the equip event; the place's index comes back. */
    public static int equip(LivingEntity entity, String identifier, ItemStack stack) {
        Handler handler = WORN.computeIfAbsent(entity, Handler::new);
        int index;
        synchronized (handler) {
            List<ItemStack> slot = handler.slots.computeIfAbsent(identifier, k -> new ArrayList<>());
            index = slot.size();
            slot.add(stack);
        }
        MinecraftForge.EVENT_BUS.post(new CurioEquipEvent(stack, new SlotContext(identifier, entity, index)));
        return index;
    }

    /** Takes the stack out of a place of a slot type and posts the unequip event; the empty stack when there was none. */
    public static ItemStack unequip(LivingEntity entity, String identifier, int index) {
        Handler handler = WORN.get(entity);
        ItemStack removed = null;
        if (handler != null) {
            synchronized (handler) {
                List<ItemStack> slot = handler.slots.get(identifier);
                if (slot != null && index >= 0 && index < slot.size()) removed = slot.remove(index);
            }
        }
        if (removed == null) return ItemStack.f_41583_;
        MinecraftForge.EVENT_BUS.post(new CurioUnequipEvent(removed, new SlotContext(identifier, entity, index)));
        return removed;
    }

    /** The curios an entity wears, each slot type's stacks in a list, as the Curios capability is saved with the player. */
    public static CompoundTag save(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        Handler handler = WORN.get(entity);
        if (handler != null) handler.getCurios().forEach((id, stacks) -> {
            ListTag list = new ListTag();
            for (ItemStack stack : stacks) list.add(stack.m_41739_(new CompoundTag()));
            tag.m_128365_(id, list);
        });
        return tag;
    }

    /** Puts on an entity the curios saved for it, in place of those it wears, without events (as a player is loaded). */
    public static void load(LivingEntity entity, CompoundTag tag) {
        Handler handler = WORN.computeIfAbsent(entity, Handler::new);
        synchronized (handler) {
            handler.slots.clear();
            for (String id : tag.m_128431_()) {
                List<ItemStack> slot = handler.slots.computeIfAbsent(id, k -> new ArrayList<>());
                ListTag list = tag.m_128437_(id, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) slot.add(ItemStack.m_41712_(list.m_128728_(i)));
            }
        }
    }

    /** Drops every curio an entity wore, without events. */
    public static void clear(LivingEntity entity) { WORN.remove(entity); }

    private static final class Handler implements ICuriosItemHandler {
        private final LivingEntity wearer;
        private final Map<String, List<ItemStack>> slots = new LinkedHashMap<>();

        Handler(LivingEntity wearer) { this.wearer = wearer; }

        @Override
        public LivingEntity getWearer() { return wearer; }

        @Override
        public synchronized Map<String, List<ItemStack>> getCurios() {
            Map<String, List<ItemStack>> out = new LinkedHashMap<>();
            slots.forEach((k, v) -> out.put(k, List.copyOf(v)));
            return out;
        }

        @Override
        public synchronized List<SlotResult> findCurios(String... identifiers) {
            List<String> wanted = Arrays.asList(identifiers);
            List<SlotResult> out = new ArrayList<>();
            slots.forEach((id, stacks) -> {
                if (!wanted.isEmpty() && !wanted.contains(id)) return;
                for (int i = 0; i < stacks.size(); i++) {
                    ItemStack s = stacks.get(i);
                    if (s != null && !s.m_41619_()) out.add(new SlotResult(new SlotContext(id, wearer, i), s));
                }
            });
            return out;
        }

        @Override
        public synchronized List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> out = new ArrayList<>();
            for (SlotResult r : findCurios()) if (filter.test(r.stack())) out.add(r);
            return out;
        }

        @Override
        public synchronized Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            return findCurios(filter).stream().findFirst();
        }
    }
}
