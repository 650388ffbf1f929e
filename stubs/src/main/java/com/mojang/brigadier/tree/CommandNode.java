package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Brigadier replacement: a literal node (no argument type) or an argument node, with
 * the command it runs and its children.
 */
public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> child) {
        // A second child with the same name replaces the first here; Brigadier merges it, keeping
        // both sets of children.
        children.put(child.name, child);
    }

    public boolean isArgument() {
        return type != null;
    }

    /**
     * Reads this node's part of the line: a literal gives its name when the next word is that
     * name, an argument gives its value. Null when the line does not fit.
     */
    public Object parse(StringReader reader) {
        if (type == null) {
            return reader.readWord().equals(name) ? name : null;
        }
        try {
            return type.parse(reader);
        } catch (CommandSyntaxException exception) {
            return null;
        }
    }

    public List<String> suggest(CommandContext<S> context, String remaining) throws CommandSyntaxException {
        SuggestionsBuilder builder = new SuggestionsBuilder(remaining);
        if (type == null) {
            builder.suggest(name);
        } else if (suggestions != null) {
            return suggestions.getSuggestions(context, builder).join().getList();
        }
        // An argument node without a provider suggests nothing here; Brigadier falls back to its
        // argument type's suggestions.
        return builder.buildFuture().join().getList();
    }
}
