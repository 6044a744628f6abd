/*
 * Patches another mod's master fusion service so the Angel earring pair passes its Potara checks
 * and keeps a fusion alive. Two redirects widen item tests, and other hooks supply Angel
 * counterparts and consume the Angel left. Several hooks drive AngelFusionState: begin when an
 * Angel pair is worn or consumed, end on revert, and cancel the dimension and teleport handlers
 * while fused. activate and commitVirtualFusion record the activating player at entry and clear it
 * on return; inside that window the bond message and the permanent-race answer are switched. Every
 * injector uses require = 0, so a missing target leaves that hook unapplied instead of failing.
 */
package com.cysator.mixin;

import com.cysator.item.AngelPothala;
import com.cysator.potara.AngelFusionState;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Angel Potara pair use the master fusion service's Potara logic.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.MasterFusionService", remap = false)
public abstract class AngelPothalaMatchMixin {

    /**
     * Accept the Angel right earring.
     */
    @Redirect(method = "lambda$wornRightPotara$4",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_150930_(Lnet/minecraft/world/item/Item;)Z", remap = true),
            require = 0, remap = false)
    private static boolean cysator$rightOrAngelRight(ItemStack stack, Item item) {
        // The original item test runs first, and an Angel right stack passes even when it is not
        // the item being looked for; remap = true on the target resolves ItemStack.is under
        // runtime mappings while the lambda name is used as written.
        return stack.is(item) || AngelPothala.isAngelRight(stack);
    }

    /**
     * Accept either Angel earring.
     */
    @Redirect(method = "lambda$wornEarring$1",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;m_150930_(Lnet/minecraft/world/item/Item;)Z", remap = true),
            require = 0, remap = false)
    private static boolean cysator$earringOrAngel(ItemStack stack, Item item) {
        // Either Angel earring passes here, whichever side it is.
        return stack.is(item) || AngelPothala.isAngel(stack);
    }

    /**
     * When no matching left earring was found and the Angel right is worn,
     * return an Angel left held in the main hand or, failing that, the off hand.
     */
    @Inject(method = "heldMatchingLeftPotara", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$matchAngelLeft(ServerPlayer player, CallbackInfoReturnable<ItemStack> cir) {
        // A non-empty result means the service already found a match, which is left unchanged.
        if (player == null || !cir.getReturnValue().isEmpty()) {
            return;
        }
        if (!AngelPothala.isWornAngelRight(player)) {
            return;
        }
        // The main hand is checked first, so with Angel lefts in both hands the main-hand stack is
        // returned.
        for (ItemStack stack : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (AngelPothala.isAngelLeft(stack)) {
                cir.setReturnValue(stack);
                return;
            }
        }
    }

    /**
     * Return the other Angel earring from the inventory, or an empty stack if there is none.
     */
    @Inject(method = "inventoryCounterpart", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelCounterpart(ServerPlayer player, ItemStack worn, CallbackInfoReturnable<ItemStack> cir) {
        // A worn stack that is neither Angel earring returns early, leaving the original method to
        // run.
        boolean right = AngelPothala.isAngelRight(worn);
        if (!right && !AngelPothala.isAngelLeft(worn)) {
            return;
        }
        // Only the main inventory list is searched, and the returned stack is the inventory's own
        // instance, so changes to it act on that slot.
        for (ItemStack stack : player.getInventory().items) {
            if (right ? AngelPothala.isAngelLeft(stack) : AngelPothala.isAngelRight(stack)) {
                cir.setReturnValue(stack);
                return;
            }
        }
        // Setting EMPTY cancels the original lookup, so an Angel earring never gets a non-Angel
        // counterpart.
        cir.setReturnValue(ItemStack.EMPTY);
    }

    /**
     * Mark the fusion as Angel when the worn pair is Angel.
     */
    @Inject(method = "consumeMasterPotara", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$angelMasterFusion(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // This injection cannot cancel, so the original consumption still runs after the state
        // begins.
        if (AngelPothala.isWornAngel(player)) {
            AngelFusionState.begin(player);
        }
    }

    /**
     * Clear the Angel fusion state on revert.
     */
    @Inject(method = "revert", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$angelFusionEnds(ServerPlayer player, boolean silent, CallbackInfo ci) {
        // end is called on every revert, whether the fusion was Angel or not.
        AngelFusionState.end(player);
    }

    /**
     * Consume the Angel left directly (unless in creative) and report success.
     */
    @Inject(method = "consumeForceLeftPotara", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$consumeAngelLeft(ServerPlayer player, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // A non-Angel stack returns before cir is set, so the original method handles it.
        if (!AngelPothala.isAngelLeft(stack)) {
            return;
        }
        AngelFusionState.begin(player);
        // instabuild is the creative-mode flag, so in creative the earring is kept; setChanged
        // marks the inventory as modified.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            player.getInventory().setChanged();
        }
        // Setting the return value cancels the original method, so its own consumption never runs
        // for an Angel left.
        cir.setReturnValue(true);
    }

    /**
     * An Angel fusion survives changing dimensions.
     */
    @Inject(method = "dimension", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelSurvivesDimension(PlayerEvent.PlayerChangedDimensionEvent event, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole dimension handler for Angel-fused players; other
        // players still go through it.
        if (event.getEntity() instanceof ServerPlayer player && AngelFusionState.isFused(player)) {
            ci.cancel();
        }
    }

    /**
     * An Angel fusion survives teleporting.
     */
    @Inject(method = "teleport", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelSurvivesTeleport(EntityTeleportEvent event, CallbackInfo ci) {
        if (event.getEntity() instanceof ServerPlayer player && AngelFusionState.isFused(player)) {
            ci.cancel();
        }
    }

    /** Track the activating player at entry. */
    @Inject(method = "activate", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$angelActivating(ServerPlayer player, @Coerce Object cutscene, CallbackInfo ci) {
        // During the call, cysator$angelBondMessage and cysator$angelIsPermanent read this
        // tracked player through activatingAngel.
        AngelFusionState.activating(player);
    }

    /** Clear the tracked player once activation returns. */
    @Inject(method = "activate", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$angelActivated(ServerPlayer player, @Coerce Object cutscene, CallbackInfo ci) {
        // Passing null clears the tracked player, so the message and permanence overrides apply
        // only inside the call.
        AngelFusionState.activating(null);
    }

    /** Track the committing player at entry. */
    @Inject(method = "commitVirtualFusion", at = @At("HEAD"), require = 0, remap = false)
    private static void cysator$angelCommitting(ServerPlayer survivor, UUID partner,
            String recipeOverride, String earringChoice, @Coerce Object kind,
            @Coerce Object process, String origin, CallbackInfoReturnable<Boolean> cir) {
        // The survivor is tracked the same way as the player in activate.
        AngelFusionState.activating(survivor);
    }

    /** Clear the tracked player once the commit returns. */
    @Inject(method = "commitVirtualFusion", at = @At("RETURN"), require = 0, remap = false)
    private static void cysator$angelCommitted(ServerPlayer survivor, UUID partner,
            String recipeOverride, String earringChoice, @Coerce Object kind,
            @Coerce Object process, String origin, CallbackInfoReturnable<Boolean> cir) {
        AngelFusionState.activating(null);
    }

    /**
     * Swap the bond message when the fusion is Angel.
     */
    @ModifyConstant(method = {"activate", "commitVirtualFusion"},
            constant = @Constant(stringValue = "The Demon/Glind Potara bond is permanent; only a Dragon wish can undo it. "),
            require = 0, remap = false)
    private static String cysator$angelBondMessage(String original) {
        // The constant is matched by its exact text; if no such string exists in the targets,
        // nothing is replaced and the original message stays.
        return AngelFusionState.activatingAngel()
                ? "The Angel Potara bond lasts until you end it with the defuse key. "
                : original;
    }

    /**
     * While an Angel fusion is activating, report the race as permanent.
     */
    @Inject(method = "isPermanentPotaraRace", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cysator$angelIsPermanent(String race, CallbackInfoReturnable<Boolean> cir) {
        // Outside an activation window the original method decides; inside one, every race is
        // reported permanent whatever the argument.
        if (AngelFusionState.activatingAngel()) {
            cir.setReturnValue(true);
        }
    }
}
