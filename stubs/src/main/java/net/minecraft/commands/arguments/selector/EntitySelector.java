/* Stand-in for Minecraft (net.minecraft.commands.arguments.selector), which cannot be had here: a parsed player
   selector (@s, @p, @a, @r, a player name or a UUID), or an entity selector (@e[type=..,limit=..,sort=..]), resolved
   against the stand-in server. */
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType NO_ENTITIES =
            new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));

    /** 's', 'p', 'a', 'r' for a selector; 0 for a name or UUID. */
    private final char kind;
    private final String name;
    private final UUID uuid;
    private final int limit;
    /** For @e: the type id it asks for (null: any) and its sort (nearest, furthest, random; else as found). */
    private final String type, sort;

    public EntitySelector(char kind, String name, UUID uuid, int limit) {
        this(kind, name, uuid, limit, null, null);
    }

    public EntitySelector(char kind, String name, UUID uuid, int limit, String type, String sort) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.limit = limit;
        this.type = type;
        this.sort = sort;
    }

    /** The entities it selects: for @e those of every level (of the type asked), sorted and limited; else the players. */
    public List<Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        // @s of a source that is a non-player entity selects nothing here, whereas Minecraft
        // selects that entity wherever entities are allowed.
        if (kind != 'e') return new ArrayList<>(findPlayers(source));
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (Entity each : level.m_8583_()) {
                ResourceLocation id = EntityType.m_20613_(each.m_6095_());
                if (type == null || id != null && id.equals(ResourceLocation.m_135820_(type.contains(":") ? type : "minecraft:" + type))) out.add(each);
            }
        }
        Vec3 at = source.getPosition();
        if ("nearest".equals(sort)) out.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
        else if ("furthest".equals(sort)) out.sort(Comparator.comparingDouble(e -> -e.m_20238_(at)));
        else if ("random".equals(sort)) Collections.shuffle(out);
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        // Finding more than one also throws "No entity was found" here. Minecraft throws its
        // not-single-entity error for that case.
        if (found.size() != 1) throw NO_ENTITIES.create();
        return found.get(0);
    }


    /**
     * There is no permission check: Minecraft refuses any selector other than a name or UUID to a
     * source below permission level 2.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.getEntity() instanceof ServerPlayer p) out.add(p); }
            case 'a' -> out.addAll(all);
            case 'r' -> { if (!all.isEmpty()) out.add(all.get(new java.util.Random().nextInt(all.size()))); }
            case 'p' -> {
                Vec3 at = source.getPosition();
                ServerPlayer best = null;
                double bestSq = Double.MAX_VALUE;
                for (ServerPlayer p : all) {
                    if (source.getLevel() != null && p.m_9236_() != source.getLevel()) continue;
                    double d = p.m_20238_(at);
                    if (d < bestSq) { best = p; bestSq = d; }
                }
                if (best != null) out.add(best);
            }
            default -> {
                ServerPlayer p = uuid != null ? source.m_81377_().m_6846_().m_11259_(uuid)
                        : source.m_81377_().m_6846_().m_11255_(name);
                if (p != null) out.add(p);
            }
        }
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }
}
