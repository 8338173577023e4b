/*
 * Runs a new inventory query config with usetype B through InvqueryCfgEditPlugin and chains three
 * actions: select row 1, try deleteentry, then click invacccolno. The one run checks the seeded
 * rows, the lock on the material row, the error shown for the delete, and the field tree passed to
 * the form that opens.
 */
package kd.scmc.im.formplugin.invquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class InvqueryCfgEditPluginTest {

    /**
     * A new out rule seeds locked org, material and unit rows, refuses to delete the material row,
     * and its balance-field tree leaves out the fields already mapped.
     */
    @Test
    void outRuleSeedsRequiredRowsAndTreeLeavesThemOut() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/invquery.json"));

        // Actions run in the given order, so the delete is tried on the selected material row
        // before the tree opens.
        Map<String, Object> printed = Launcher.run("form", "im_invqueryconf", InvqueryCfgEditPlugin.class.getName(),
                "--param", "usetype=\"B\"", "--selrows", "entryentity#1", "--item", "deleteentry", "--click", "invacccolno");

        List<?> rows = (List<?>) ((Map<?, ?>) printed.get("bill")).get("entryentity");
        // All three seeded rows survive the delete attempt, in this order.
        assertEquals(List.of("org", "material", "unit"), rows.stream().map(r -> ((Map<?, ?>) r).get("invacccol")).toList());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) printed.get("locked")).get("invacccol#1"));
        List<?> shown = (List<?>) printed.get("shown");
        // shown[0] is the delete refusal; shown[1] is the opened form, whose text map carries
        // customParams.
        assertEquals("error", ((Map<?, ?>) shown.get(0)).get("kind"));
        // jsonTree is a JSON string, so field keys are searched for with their quotes to avoid
        // matching parts of longer names.
        String tree = (String) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) shown.get(1)).get("text")).get("customParams")).get("jsonTree");
        assertTrue(tree.contains("\"avbqty\""));
        // material is already mapped by a row, so the tree leaves it out.
        assertFalse(tree.contains("\"material\""));
    }
}
