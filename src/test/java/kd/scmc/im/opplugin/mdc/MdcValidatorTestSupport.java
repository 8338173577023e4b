/*
 * Helpers shared by the manufacturing validator tests. run loads a data file from
 * src/test/resources/mfg into DataStore and then passes its arguments to Launcher.run, returning
 * the printed map. messages turns that map's "messages" list into "billno: message" strings, which
 * the tests compare as whole lists.
 */
package kd.scmc.im.opplugin.mdc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** Runs an operation of a manufacturing bill through the launcher and reads "billno: message" lines. */
public final class MdcValidatorTestSupport {

    private MdcValidatorTestSupport() {
    }

    /**
     * file is relative to the mfg resources folder, for example "completepick.json". args go to
     * the launcher unchanged: "op", entity, operation, plugin class name and any "--option" pairs.
     */
    public static Map<String, Object> run(String file, String... args) throws Exception {
        DataStore.load(Path.of("src/test/resources/mfg/" + file));
        return Launcher.run(args);
    }

    public static List<String> messages(Map<String, Object> printed) {
        List<String> lines = new ArrayList<>();
        // The casts assume "messages" is a list of maps. The lines keep that list's order, and if
        // the key is missing the loop throws a NullPointerException.
        for (Object message : (List<?>) printed.get("messages")) {
            lines.add(((Map<?, ?>) message).get("billno") + ": " + ((Map<?, ?>) message).get("message"));
        }
        return lines;
    }
}
