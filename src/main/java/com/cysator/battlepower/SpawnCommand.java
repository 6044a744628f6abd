/*
 * Registers a spawn command that takes a fighter name and an optional count from one to ten; both
 * branches run spawn. spawn needs a player source and resolves the name through find. It then
 * places the entities in a row centred in front of the player. Finally it reports how many were
 * placed, together with the fighter's battle power from BattlePower and BattlePowerText. The
 * command result is the number placed, or zero on any failure.
 */
package com.cysator.battlepower;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpawnCommand {

    /**
     * find searches these in this order, so a name present in both always resolves to the cysator
     * entry.
     */
    private static final String[] NAMESPACES = {"cysator", "dragonminez"};

    /**
     * Suggestions come from BattlePower.all() keys, so a suggested name can still fail in find if
     * neither namespace registers an entity type of that name.
     */
    private static final SuggestionProvider<CommandSourceStack> FIGHTERS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(BattlePower.all().keySet(), builder);

    private SpawnCommand() { }

    /**
     * Without a count the fighter branch passes 1, and the count argument rejects values outside 1
     * to 10 before spawn runs, so the loop never exceeds ten.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return (LiteralArgumentBuilder<CommandSourceStack>) Commands.m_82127_("spawn")
                .then(Commands.m_82129_("fighter", StringArgumentType.string())
                        .suggests(FIGHTERS)
                        .executes(context -> spawn(context.getSource(),
                                StringArgumentType.getString(context, "fighter"), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 10))
                                .executes(context -> spawn(context.getSource(),
                                        StringArgumentType.getString(context, "fighter"),
                                        IntegerArgumentType.getInteger(context, "count")))));
    }

    private static int spawn(CommandSourceStack source, String name, int count) {
        ServerPlayer player = source.m_230896_();
        // Checked first, so a non-player source gets an error and result zero before any registry
        // lookup.
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can spawn in front of himself."));
            return 0;
        }

        EntityType<?> type = find(name);
        if (type == null) {
            source.m_81352_(Component.m_237113_(
                    "No entity called '" + name + "' in cysator or dragonminez."));
            return 0;
        }

        // Fighters stand in a row four blocks in front of the player, two blocks apart, facing him.
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        Vec3 front = player.m_20182_().m_82549_(look.m_82490_(4.0));

        List<String> placed = new ArrayList<>();
        // A null from the factory skips that slot without shifting the others, leaving a gap in
        // the row.
        for (int i = 0; i < count; i++) {
            Entity entity = type.m_20615_(level);
            if (entity == null) continue;

            // Centres the row on front with two-block spacing: count 3 gives offsets -2, 0, 2, and
            // count 2 gives -1 and 1.
            double offset = (i - (count - 1) * 0.5) * 2.0;
            Vec3 at = front.m_82549_(side.m_82490_(offset));
            entity.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_,
                    player.m_146908_() + 180.0F, 0.0F);

            if (entity instanceof Mob mob) {
                mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);
                mob.m_6710_(null);
            }
            // Only entities the level accepts are counted, so howMany may be below count.
            if (level.m_7967_(entity)) placed.add(name);
        }

        if (placed.isEmpty()) {
            source.m_81352_(Component.m_237113_("Could not place " + name + "."));
            return 0;
        }

        // A name flagged by BattlePower.unreadable is reported as Long.MAX_VALUE, and any value of
        // zero or less is shown as no value of ours instead of being formatted.
        long power = BattlePower.unreadable(name) ? Long.MAX_VALUE : BattlePower.of(name);
        String shown = power > 0L ? BattlePowerText.of(power) : "no value of ours";
        int howMany = placed.size();
        source.m_288197_(() -> Component.m_237113_(
                howMany + "x " + name + "  -  battle power " + shown)
                .m_130940_(ChatFormatting.GREEN), false);
        return howMany;
    }

    /**
     * Returns the first match across NAMESPACES, or null when neither holds the name. A type is
     * accepted only when the registry yields a value and also contains the key, so a non-null
     * value alone is not enough.
     */
    private static EntityType<?> find(String name) {
        for (String namespace : NAMESPACES) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath(namespace, name));
            if (type != null
                    && ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath(namespace, name))) {
                return type;
            }
        }
        return null;
    }
}
