package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

/**
 * Part of the Brigadier replacement: a node matched by its own name.
 */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        // The node keeps no requirement, redirect or fork, which Brigadier's LiteralCommandNode
        // carries.
        return withChildren(new CommandNode<>(literal, null, command, null));
    }
}
