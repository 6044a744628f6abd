/* Stand-in for Curios (top.theillusivec4.curios.api.type.capability), which cannot be had here: one wearer's curio slots: the stacks in each slot type, found by slot or by item. */
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    LivingEntity getWearer();

    /** The stacks of each slot type, by slot identifier. */
    Map<String, List<ItemStack>> getCurios();

    /** Every non-empty curio in the given slot types (all of them when none is given). */
    List<SlotResult> findCurios(String... identifiers);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    default Optional<SlotResult> findFirstCurio(Item item) {
        return findFirstCurio(stack -> !stack.m_41619_() && stack.m_41720_() == item);
    }

    default boolean isEquipped(Item item) { return findFirstCurio(item).isPresent(); }
}
