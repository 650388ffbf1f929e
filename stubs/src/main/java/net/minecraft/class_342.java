package net.minecraft;

/**
 * Stand-in for Minecraft's TextFieldWidget (class_342): its text, kept within its maximum length.
 */
public class class_342 {
    private String text = "";
    private int maxLength = 32;

    /**
     * Ignores every argument, which Minecraft's widget keeps.
     */
    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }
}
