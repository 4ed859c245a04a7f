// Stand-in for Minecraft 1.21.1 ButtonWidget (intermediary class_4185): only what the mod uses.
package net.minecraft;

public class class_4185 {
    private final class_4241 onPress;
    private class_2561 message;

    protected class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /** onPress: runs the press action */
    public void method_25306() { onPress.onPress(this); }

    /** setMessage */
    public void method_25355(class_2561 message) { this.message = message; }

    /** getMessage */
    public class_2561 method_25369() { return message; }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions: nothing here lays buttons out, so they are not kept */
        public class_7840 method_46434(int x, int y, int width, int height) { return this; }

        /** build */
        public class_4185 method_46431() { return new class_4185(message, onPress); }
    }
}
