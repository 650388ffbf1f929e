package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Part of the Brigadier replacement: what a command node runs.
 */
@FunctionalInterface
public interface Command<S> {
    /**
     * Lacks Brigadier's SINGLE_SUCCESS constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
