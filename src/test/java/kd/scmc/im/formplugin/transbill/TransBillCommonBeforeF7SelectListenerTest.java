package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * The F7 result is read from the launcher's printout, so the test never reaches into the listener
 * itself.
 */
class TransBillCommonBeforeF7SelectListenerTest {

    /** On a transfer apply row whose owner type is an org, the owner F7 offers the owners of the row's out org. */
    @Test
    void ownerF7OffersTheOutOrgsOwners() throws IOException {
        DataStore.load(Path.of("src/test/resources/screens8/transapply.json"));

        Map<String, Object> printed = Launcher.run("form", "im_transapply", TransApplyBill.class.getName(),
                "--pk", "1", "--f7", "owner#0");

        // Only the first F7 printed is checked, and it must offer exactly owner 100. Any extra
        // owner offered fails the test.
        Map<?, ?> f7 = (Map<?, ?>) ((List<?>) printed.get("f7")).get(0);
        assertEquals(List.of(100L), f7.get("selectable"));
    }
}
