/* Stand-in for Mojang brigadier (com.mojang.brigadier), which cannot be had here: the command tree, and parsing, running and completing typed lines against it. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    /** Adds the literal's tree under the root (merged into a node of the same name) and returns the live node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        // Brigadier returns the built node itself, which after a merge into an existing node of
        // that name is not the node in the tree.
        return (LiteralCommandNode<S>) root.getChild(build.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command the parse ended on (following redirects); the sum of the results, or the forks that succeeded. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(parse.getReader());
        }
        // This stub has no result consumer, so nothing is told of each command's success, failure
        // or value the way Brigadier's setConsumer hook reports them.
        int result = 0;
        int successfulForks = 0;
        boolean forked = false;
        boolean foundCommand = false;
        String command = parse.getReader().getString();
        List<CommandContext<S>> contexts = Collections.singletonList(parse.getContext().build(command));
        while (contexts != null) {
            List<CommandContext<S>> next = null;
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (!child.hasNodes()) continue;
                    foundCommand = true;
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if (next == null) next = new ArrayList<>();
                    if (modifier == null) {
                        next.add(child.copyFor(context.getSource()));
                    } else {
                        try {
                            for (S source : modifier.apply(context)) next.add(child.copyFor(source));
                        } catch (CommandSyntaxException ex) {
                            if (!forked) throw ex;
                        }
                    }
                } else if (context.getCommand() != null) {
                    foundCommand = true;
                    try {
                        result += context.getCommand().run(context);
                        successfulForks++;
                    } catch (CommandSyntaxException ex) {
                        if (!forked) throw ex;
                    }
                }
            }
            contexts = next;
        }
        if (!foundCommand) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(parse.getReader());
        }
        return forked ? successfulForks : result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = null;
        List<ParseResults<S>> potentials = null;
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException ex) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.invalid("argument", String.valueOf(ex.getMessage()))
                            .createWithContext(reader);
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                if (errors == null) errors = new LinkedHashMap<>();
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                ParseResults<S> parse = parseNodes(child, reader, context);
                if (potentials == null) potentials = new ArrayList<>(1);
                potentials.add(parse);
            } else {
                if (potentials == null) potentials = new ArrayList<>(1);
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (potentials != null) {
            if (potentials.size() > 1) {
                potentials.sort((a, b) -> {
                    if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
                    if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
                    if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
                    if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
                    return 0;
                });
            }
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors == null ? Collections.emptyMap() : errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** What the children of the node before the cursor offer for the word the cursor is in. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        CommandNode<S> parent = nodeBeforeCursor.parent;
        int start = Math.min(nodeBeforeCursor.startPos, cursor);
        String fullInput = parse.getReader().getString();
        String truncatedInput = fullInput.substring(0, cursor);
        String truncatedLowerCase = truncatedInput.toLowerCase(Locale.ROOT);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> node : parent.getChildren()) {
            // Brigadier asks every child here with no canUse check; this stub leaves out children
            // the source cannot use.
            if (context.getSource() != null && !node.canUse(context.getSource())) continue;
            CompletableFuture<Suggestions> future;
            try {
                future = node.listSuggestions(context.build(truncatedInput), new SuggestionsBuilder(truncatedInput, truncatedLowerCase, start));
            } catch (CommandSyntaxException | RuntimeException ignored) {
                future = Suggestions.empty();
            }
            futures.add(future);
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(done -> {
            List<Suggestions> suggestions = new ArrayList<>();
            for (CompletableFuture<Suggestions> future : futures) suggestions.add(future.join());
            return Suggestions.merge(fullInput, suggestions);
        });
    }

    /** The words leading from the root to the node, or an empty list when it is not in the tree. */
    public Collection<String> getPath(CommandNode<S> target) {
        List<List<CommandNode<S>>> nodes = new ArrayList<>();
        addPaths(root, nodes, new ArrayList<>());
        for (List<CommandNode<S>> list : nodes) {
            if (list.get(list.size() - 1) == target) {
                List<String> result = new ArrayList<>(list.size());
                for (CommandNode<S> node : list) {
                    if (node != root) result.add(node.getName());
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    /** The node reached by following the given words from the root, or null. */
    public CommandNode<S> findNode(Collection<String> path) {
        CommandNode<S> node = root;
        for (String name : path) {
            node = node.getChild(name);
            if (node == null) return null;
        }
        return node;
    }

    private void addPaths(CommandNode<S> node, List<List<CommandNode<S>>> result, List<CommandNode<S>> parents) {
        List<CommandNode<S>> current = new ArrayList<>(parents);
        current.add(node);
        result.add(current);
        for (CommandNode<S> child : node.getChildren()) addPaths(child, result, current);
    }
}
