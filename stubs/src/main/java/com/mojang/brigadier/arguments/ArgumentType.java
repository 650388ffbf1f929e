package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Part of the Brigadier replacement: reads one argument's value from the line.
 */
public interface ArgumentType<T> {
    /**
     * Lacks Brigadier's listSuggestions and getExamples defaults.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
