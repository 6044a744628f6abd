/* Stand-in for Minecraft (net.minecraft.commands.arguments), which cannot be had here: the player argument
   (players() / player()) and the entity argument (entity(): also @e[type=..,limit=..,sort=..]), parsed into an
   EntitySelector and resolved against the stand-in server. */
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = EntitySelector.NO_PLAYERS;
    public static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    public static net.minecraft.world.entity.Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("sapre".indexOf(kind) < 0) { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader); }
            if (kind == 'e' && playersOnly) { reader.setCursor(start); throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader); }
            if (kind == 'e') {
                // Its options: [type=<id>,limit=<n>,sort=<nearest|furthest|random|arbitrary>].
                String type = null, sort = null;
                int limit = Integer.MAX_VALUE;
                if (reader.canRead() && reader.peek() == '[') {
                    reader.skip();
                    // Only type, limit and sort are read. Any other option, or one without '=', is
                    // skipped silently, where Minecraft rejects an unknown option.
                    for (String option : reader.readStringUntil(']').split(",")) {
                        String[] pair = option.trim().split("=", 2);
                        if (pair.length < 2) continue;
                        switch (pair[0].trim()) {
                            case "type" -> type = pair[1].trim();
                            case "sort" -> sort = pair[1].trim();
                            // A limit that is not a number throws NumberFormatException here, not
                            // a command syntax error as in Minecraft.
                            case "limit" -> limit = Integer.parseInt(pair[1].trim());
                            default -> { }
                        }
                    }
                }
                // Minecraft throws its only-one-entity error where non-players are allowed. This
                // stub uses the single-player error, here and for @a below.
                if (single && limit > 1) { reader.setCursor(start); throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader); }
                return new EntitySelector(kind, null, null, limit, type, sort);
            }
            if (single && (kind == 'a')) { reader.setCursor(start); throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader); }
            return new EntitySelector(kind, null, null, kind == 'a' ? Integer.MAX_VALUE : 1);
        }
        String text = reader.readUnquotedString();
        UUID uuid = null;
        // A name that is empty, or longer than 16 characters and not a UUID, is accepted here.
        // Minecraft rejects it as an invalid name or UUID.
        try { if (text.length() > 16) uuid = UUID.fromString(text); } catch (IllegalArgumentException ignored) { }
        return new EntitySelector((char) 0, text, uuid, 1);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> choices = new ArrayList<>();
        if (context.getSource() instanceof SharedSuggestionProvider source) choices.addAll(source.getOnlinePlayerNames());
        choices.add("@s");
        choices.add("@p");
        choices.add("@r");
        // @e is never offered, even for entity(), where Minecraft suggests it.
        if (!single) choices.add("@a");
        return SharedSuggestionProvider.m_82970_(choices, builder);
    }

    @Override
    public Collection<String> getExamples() { return List.of("Player", "@p", "@a"); }
}
