package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Brigadier replacement, written from the mod's calls: holds the registered command
 * trees, runs a typed line (without its slash) and completes a partial one.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the nodes word by word and runs the command of the node the line ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(reader, arguments, false);
        if (reader.canRead() || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + reader.getRead() + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * The completions of the last, unfinished word, from the children of the node before it.
     */
    public List<String> complete(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(reader, arguments, true);
        List<String> completions = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isArgument() || !reader.getRemaining().contains(" ")) {
                completions.addAll(child.suggest(new CommandContext<>(source, arguments), reader.getRemaining()));
            }
        }
        return completions;
    }

    /**
     * Follows the children that fit the line and stops before the first part that none fits.
     * While completing, the part that reaches the end of the line is left unread.
     */
    private CommandNode<S> walk(StringReader reader, Map<String, Object> arguments, boolean completing) {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            CommandNode<S> next = null;
            // The first child in getChildren order whose parse fits wins. Brigadier instead tries
            // a literal that matches the next word alone, ahead of any argument.
            for (CommandNode<S> child : node.getChildren()) {
                reader.setCursor(start);
                Object value = child.parse(reader);
                if (value != null && (reader.canRead() ? reader.peek() == ' ' : !completing)) {
                    if (child.isArgument()) {
                        arguments.put(child.getName(), value);
                    }
                    next = child;
                    break;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                return node;
            }
            node = next;
            if (reader.canRead()) {
                reader.setCursor(reader.getCursor() + 1);
            }
        }
        return node;
    }
}
