package kd.scmc.im.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class ImBillListIsolationTest {

    /** A user in operator group 81 and isolated to warehouse 71 sees only OO-001 of the org's bills. */
    @Test
    void listKeepsTheUsersOperatorGroupAndWarehouses() throws IOException {
        // In this data the org has other bills that fail the operator-group or warehouse filter.
        DataStore.load(Path.of("src/test/resources/screens/list-isolation.json"));

        Map<String, Object> printed = Launcher.run("list", "im_otheroutbill", ImBillListPlugin.class.getName());

        List<?> rows = (List<?>) printed.get("rows");
        // Only OO-001 may be left after both filters.
        assertEquals(List.of("OO-001"), rows.stream().map(r -> ((Map<?, ?>) r).get("billno")).toList());
    }
}
