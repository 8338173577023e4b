/*
 * Runs the default-warehouse and warehouse-setup save validators against fixture files. It
 * compares the passing ids and the messages, rendered as "billno message" lines.
 */
package kd.scmc.im.validator.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class SetupValidatorsTest {

    private static final String SETUP = "src/test/resources/setup/";

    @Test
    void defaultWarehouseNeedsASetupAndALocationOfIt() throws Exception {
        DataStore.load(Path.of(SETUP + "defaultwh_check.json"));

        Map<String, Object> printed = Launcher.run("op", "im_materdefaultwh", "save", DefaultWarehouseSaveValidator.class.getName());

        // Each of DW-11 to DW-14 breaks one rule: the warehouse is not in the setup, the location
        // is outside the warehouse, both material and material group are empty, or location
        // management is off. Only 615 passes.
        assertEquals(List.of("DW-11 默认仓库不在仓库设置中。", "DW-12 默认仓位不在默认仓库下。", "DW-13 物料、物料分类不可同时为空。",
                "DW-14 默认仓库W3未启用仓位管理，请检查后重新引入。"), messages(printed));
        assertEquals(List.of(615L), printed.get("successPkIds"));
    }

    @Test
    void setupRowsMayNotRepeat() throws Exception {
        DataStore.load(Path.of(SETUP + "setup_check.json"));

        // WS-1 gets one message per grid, each listing every row number that holds the repeated
        // value.
        Map<String, Object> printed = Launcher.run("op", "im_warehousesetup", "save", WarehouseSetupValidator.class.getName());

        // the group on row 2 does not repeat the material of rows 1 and 3
        assertEquals(List.of("WS-1 业务员设置：第 [1, 2] 行业务员重复；", "WS-1 物料设置：第 [1, 3] 行物料编码重复；",
                "WS-2 物料编码、物料分类编码不可同时为空。"), messages(printed));
    }

    private static List<String> messages(Map<String, Object> printed) {
        return ((List<?>) printed.get("messages")).stream()
                .map(m -> ((Map<?, ?>) m).get("billno") + " " + ((Map<?, ?>) m).get("message")).collect(Collectors.toList());
    }
}
