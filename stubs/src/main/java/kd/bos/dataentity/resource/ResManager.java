/*
 * Stand-in for the host platform's resource manager: there is one language here, so a text loads
 * as the text given, formatted when arguments are passed.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
