package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's DrawContext (class_332): keeps the drawn texts as lines, in the order
 * drawn, for the stand-in client to print.
 */
public class class_332 {
    final List<String> lines = new ArrayList<>();

    /**
     * Position and colour are ignored; Minecraft draws with them.
     */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        lines.add(text.toString());
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        lines.add(text.toString());
    }
}
