/*
 * Opens balance advice 1 with BalanceInvAdviceEditPlugin and sets row 1's plan finish date earlier
 * than its start. It then checks that the plan start moved to that date and that a tip was shown.
 */
package kd.scmc.im.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceInvAdviceEditPluginTest {

    /** A plan finish before the plan start moves the start to it, with a tip naming the row. */
    @Test
    void earlierFinishMovesTheStart() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/balancelog.json"));

        Map<String, Object> printed = Launcher.run("form", "im_balanceinv_advice", BalanceInvAdviceEditPlugin.class.getName(),
                "--pk", "1", "--set", "planfinishdate#1=2024-03-05");

        // Index 1 is the second row, the one named by planfinishdate#1.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) printed.get("bill")).get("entryentity")).get(1);
        // DataStore.toJson renders the stored date as text, so it can be compared with the string
        // that was set.
        assertEquals("2024-03-05", String.valueOf(kd.bos.standin.DataStore.toJson(row.get("planstartdate"))));
        assertEquals("tip", ((Map<?, ?>) ((List<?>) printed.get("shown")).get(0)).get("kind"));
    }
}
