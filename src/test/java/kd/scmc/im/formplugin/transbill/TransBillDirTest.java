/*
 * Checks the direct transfer plugin TransBillDir. After trans.json is loaded, Launcher opens bill
 * 1 of im_transdirbill, sets the org to 200 and answers No to the confirmation that follows. The
 * test then reads the printed shown list and the bill.
 */
package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TransBillDirTest {

    /** Org B keeps no inventory information of the nut: the user is asked, and No puts Org A back. */
    @Test
    void inOrgWithoutMaterialInfoAsksAndNoRestoresTheOrg() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/trans.json"));

        Map<String, Object> printed = Launcher.run("form", "im_transdirbill", TransBillDir.class.getName(),
                "--pk", "1", "--set", "org=200", "--answer", "No");

        // The first shown item is the confirmation, and its text map carries the message that has
        // to name the material.
        Map<?, ?> confirm = (Map<?, ?>) ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("text");
        assertTrue(((String) confirm.get("message")).contains("Nut"));
        assertEquals(100L, ((Map<?, ?>) ((Map<?, ?>) printed.get("bill")).get("org")).get("id"));
    }
}
