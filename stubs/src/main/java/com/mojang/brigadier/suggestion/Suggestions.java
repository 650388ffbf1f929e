package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Part of the Brigadier replacement: the completions offered for a partial line.
 */
public final class Suggestions {
    private final List<String> list;

    /**
     * Plain strings here; Brigadier's Suggestions holds Suggestion objects with a text range.
     */
    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
