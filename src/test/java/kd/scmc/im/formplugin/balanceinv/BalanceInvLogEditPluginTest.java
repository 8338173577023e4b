package kd.scmc.im.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceInvLogEditPluginTest {

    /**
     * Both tests load this file: log 1 is the failed run, log 2 the running one.
     */
    private static final String DATA = "src/test/resources/screens8/balancelog.json";

    /** A failed run: stopped red bar at its rate, the fail image, steps green, red and yellow by result. */
    @Test
    void failedRunShowsRedBarAndStepColours() throws IOException {
        DataStore.load(Path.of(DATA));

        Map<String, Object> printed = Launcher.run("form", "im_balanceinv_log", BalanceInvLogEditPlugin.class.getName(), "--pk", "1");

        Map<?, ?> controls = (Map<?, ?>) printed.get("controls");
        // A failed run leaves the bar stopped at its stored rate of 60 rather than at 100.
        assertEquals(Map.of("running", false, "percent", 60), controls.get("progressbar"));
        // The red colour at alpha 0.7 marks the failure on the bar.
        assertEquals(Map.of("fc", "rgba(255,0,0,0.7)"), controls.get("progressbar.metadata"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) printed.get("visible")).get("imgerror"));
        List<?> styles = (List<?>) controls.get("entryentity");
        // Only the third step row is checked here: it is the yellow one.
        assertEquals("#fdc200", ((Map<?, ?>) styles.get(2)).get("foreColor"));
    }

    /** A running log keeps its bar running and each tick shows the stored rate again. */
    @Test
    void runningLogTicksToItsRate() throws IOException {
        DataStore.load(Path.of(DATA));

        // --progress fires one tick; the bar must show 30 again and keep running.
        Map<String, Object> printed = Launcher.run("form", "im_balanceinv_log", BalanceInvLogEditPlugin.class.getName(),
                "--pk", "2", "--progress", "progressbar");

        assertEquals(Map.of("running", true, "percent", 30), ((Map<?, ?>) printed.get("controls")).get("progressbar"));
    }
}
