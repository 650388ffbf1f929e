package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's Screen (class_437): a title, a size and children. Rendering draws the
 * children as text lines; closing opens no other screen.
 */
public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    protected void method_25426() {
    }

    /**
     * Writes only buttons and fields as text, with fields numbered from 1; Minecraft draws every
     * drawable child.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int fields = 0;
        for (Object child : children) {
            if (child instanceof class_4185 button) {
                context.lines.add("button [" + button.label() + "]");
            } else if (child instanceof class_342 field) {
                context.lines.add("field " + ++fields + " [" + field.method_1882() + "]");
            }
        }
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }
}
