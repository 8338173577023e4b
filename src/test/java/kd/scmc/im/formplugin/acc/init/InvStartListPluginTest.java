package kd.scmc.im.formplugin.acc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvStartListPluginTest {

    /** Org 110 has no start record: listing creates one (status A) beside org 100's; editing started org 100's is refused. */
    @Test
    void listCreatesMissingStartRecordsAndRefusesEditingAStartedOne() throws Exception {
        DataStore.load(Path.of("src/test/resources/screens9/init.json"));

        // 901 is started org 100's record; the list adds org 110's, which sorts second.
        Map<String, Object> printed = Launcher.run("list", "im_invstart", InvStartListPlugin.class.getName(), "--select", "901", "--edit", "901");

        List<?> rows = (List<?>) printed.get("rows");
        assertEquals(2, rows.size());
        assertEquals("A", ((Map<?, ?>) rows.get(1)).get("startstatus"));
        // Editing 901 is cancelled.
        assertEquals(List.of("edit:901"), printed.get("cancelled"));
    }
}
