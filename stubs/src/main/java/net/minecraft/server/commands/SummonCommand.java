/* Stand-in for Minecraft (net.minecraft.server.commands), which cannot be had here: the built-in /summon <entity>
   (made where the command is run, Forge's FinalizeSpawn posted for a mob, and added to that level). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers /summon with only an entity id, so unlike Minecraft no position or NBT can be given
 * and the entity is placed where the command source is.
 */
public class SummonCommand {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown entity '" + id + "'"));
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.id()).executes(SummonCommand::summon)));
    }

    private static int summon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(context, "entity");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) throw UNKNOWN.create(id);
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        CommandSourceStack source = context.getSource();
        // Unlike Minecraft, there is no check that the type is summonable or that the position is
        // within the level's bounds.
        Entity entity = type.m_20615_(source.getLevel());
        if (entity == null) throw FAILED.create();
        Vec3 at = source.getPosition();
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob) {
            // As Forge's summon does: FinalizeSpawn (COMMAND); a spawn it cancels never enters the level.
            var finalize = new MobSpawnEvent.FinalizeSpawn(mob, source.getLevel(), at.f_82479_, at.f_82480_, at.f_82481_, MobSpawnType.COMMAND);
            MinecraftForge.EVENT_BUS.post(finalize);
            if (finalize.isSpawnCancelled()) throw FAILED.create();
            mob.m_6518_(source.getLevel(), source.getLevel().m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        }
        if (!source.getLevel().m_7967_(entity)) throw FAILED.create();
        source.m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_7755_().getString()), true);
        return 1;
    }
}
