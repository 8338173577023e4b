/*
 * Stand-in for the host platform's resource manager: there is one language here, so a text loads
 * as the text given, formatted when arguments are passed: {0}, {1}... or %s-style placeholders.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.matches("(?s).*\\{\\d+}.*")) {
            String message = text;
            for (int i = 0; i < args.length; i++) {
                message = message.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return message;
        }
        return String.format(text, args);
    }
}
