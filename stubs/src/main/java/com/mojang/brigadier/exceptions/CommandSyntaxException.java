package com.mojang.brigadier.exceptions;

/**
 * Part of the Brigadier replacement: a typed line that does not parse.
 */
public class CommandSyntaxException extends Exception {
    /**
     * Takes only a message; Brigadier's also carries an exception type, the input and a cursor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
