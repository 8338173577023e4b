/*
 * Runs two warehouse-initialisation validators over init.json. WarehouseFinishInitValidator runs
 * on saving init bills, and WarehouseUnFinishInitValidator runs on submitting other-out and
 * transfer-out bills. Each test compares the passing ids and the ordered "billno message" lines.
 */
package kd.scmc.im.validator.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class WarehouseInitValidatorsTest {

    /** The printed messages as "billno message". */
    private static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream().map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message"))
                .collect(Collectors.toList());
    }

    /**
     * JUnit runs this before every test, so each operation starts from a fresh load of init.json.
     */
    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/checks/init.json"));
    }

    @Test
    void initBillNeedsASetupNotYetInitialisedAndStockInBeforeItsStart() {
        Map<String, Object> printed = Launcher.run("op", "im_initbill", "save", WarehouseFinishInitValidator.class.getName());

        assertEquals(List.of(1L), printed.get("successPkIds"));
        // INIT-003 collects two tips in one run: one for the unfinished warehouse setup and one
        // for an entry row whose in-date is not before its warehouse's start date.
        assertEquals(List.of("INIT-002 库存组织【Main plant】下的仓库【Finished goods】已初始化。",
                "INIT-003 库存组织【Main plant】下的仓库【Spare parts】未完成仓库设置定义。",
                "INIT-003 分录第1行，入库日期必须小于仓库[Raw materials]的启用日期[2026-03-01]"), messages(printed));
    }

    @Test
    void otherOutOnAWarehouseStillInInitialisationIsRejected() {
        Map<String, Object> printed = Launcher.run("op", "im_otheroutbill", "submit", WarehouseUnFinishInitValidator.class.getName());

        // Only bill 4 passes. OUT-002 is refused because its warehouse is still initialising.
        assertEquals(List.of(4L), printed.get("successPkIds"));
        assertEquals(List.of("OUT-002 库存组织[Main plant]的仓库[Raw materials]未结束初始化，不允许进行库存业务。"), messages(printed));
    }

    @Test
    void transferOutChecksTheInWarehouseUnderTheOrgItsTransitNames() {
        Map<String, Object> printed = Launcher.run("op", "im_transoutbill", "submit", WarehouseUnFinishInitValidator.class.getName());

        // transit B: the in-warehouse W03 is checked under the in-org, where it is still initialising;
        // transit A: under the bill's own org, which has no setup of W03
        assertEquals(List.of(7L), printed.get("successPkIds"));
        assertEquals(List.of("TOUT-001 库存组织[East depot]的仓库[Spare parts]未结束初始化，不允许进行库存业务。"), messages(printed));
    }
}
