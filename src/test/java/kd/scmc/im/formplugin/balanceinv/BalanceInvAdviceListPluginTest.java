/*
 * Opens the balance advice list with BalanceInvAdviceListPlugin on data that grants no PRO_BAL
 * licence, and checks that the list is not opened and that the refusal message is reported.
 */
package kd.scmc.im.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class BalanceInvAdviceListPluginTest {

    /** Without the stock-balancing licence the advice list does not open. */
    @Test
    void listRefusesWithoutLicence() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/balancelog.json"));

        Map<String, Object> printed = Launcher.run("list", "im_balanceinv_advice", BalanceInvAdviceListPlugin.class.getName());

        // The boxed false also fails if the opened key is missing, because null does not equal
        // false.
        assertEquals(false, printed.get("opened"));
        assertEquals("No licence for PRO_BAL: the licence stand-in grants none.", printed.get("message"));
    }
}
