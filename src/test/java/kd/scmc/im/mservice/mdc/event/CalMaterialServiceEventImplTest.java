package kd.scmc.im.mservice.mdc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * The material calculation event on order MO-001 (qty 10, unit precision from the SQL tables):
 * the hard component is fully issued, so the order becomes fully picked.
 */
class CalMaterialServiceEventImplTest {

    @BeforeEach
    void load() throws IOException {
        DataStore.load(Path.of("src/test/resources/mfg/calmaterialevent.json"));
    }

    private static Map<String, Object> handle(String operate) {
        // The payload is JSON inside a JSON string, so its quotes are escaped twice. Only operate
        // differs between calls, and iscloseorder is always 1.
        String event = "{\"new\": \"kd.bos.bec.model.KDBizEvent\", \"args\": [5001, \"calMaterial\", "
                + "\"{\\\"manuid\\\": [\\\"1\\\"], \\\"manuentryid\\\": [\\\"101\\\"], \\\"modetype\\\": \\\"1\\\", "
                + "\\\"isautocal\\\": \\\"1\\\", \\\"operate\\\": \\\"" + operate + "\\\", \\\"iscloseorder\\\": \\\"1\\\"}\"]}";
        return Launcher.run("call", CalMaterialServiceEventImpl.class.getName(), "handleEvent", event);
    }

    /** An audit that asks to close the order computes the pick status, then raises closeMftOrder. */
    @Test
    void auditComputesPickStatusAndClosesOrder() {
        Map<String, Object> printed = handle("audit");
        Map<?, ?> order = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("changed")).get("pom_mftorder")).get(0);
        Map<?, ?> main = (Map<?, ?>) ((List<?>) order.get("treeentryentity")).get(0);
        // Pick status C with 10 picking pairs matches the order qty of 10.
        assertEquals("C 10", main.get("pickstatus") + " " + main.get("pickingpairs"));
        // The close event is the first call recorded, and its first argument is closeMftOrder.
        assertEquals("closeMftOrder", ((List<?>) ((Map<?, ?>) ((List<?>) printed.get("calls")).get(0)).get("args")).get(0));
    }

    /** Any other operation but shut only computes: no close event. */
    @Test
    void saveRaisesNoCloseEvent() {
        // iscloseorder is 1 here too, so the operation alone decides whether close is raised.
        assertNull(handle("save").get("calls"));
    }
}
