/*
 * Tests WarehouseHelper's lookups of org 100's warehouses on init.json: which have finished
 * initialisation, which have not, and whether one may be initialised or used for stock.
 */
package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class WarehouseHelperTest {

    @Test
    void warehousesOfAnOrgByInitialisation() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/init.json"));
        String helper = WarehouseHelper.class.getName();

        // Only 203 has finished; 201 and 202 have not, and are listed in that order.
        assertEquals(List.of(203L), Launcher.run("call", helper, "getAllFinishInitWarehouseIDs", "100").get("result"));
        assertEquals(List.of(201L, 202L), Launcher.run("call", helper, "getAllUnFinishInitWarehouseIDs", "100").get("result"));
        // a set-up warehouse may be initialised until it has finished, and used for stock after
        assertEquals(true, Launcher.run("call", helper, "isCan4Init", "100", "201").get("result"));
        // Warehouse 203 has finished, so it can no longer be initialised but can be used for
        // stock.
        assertEquals(false, Launcher.run("call", helper, "isCan4Init", "100", "203").get("result"));
        assertEquals(true, Launcher.run("call", helper, "isCan4Inv", "100", "203").get("result"));
    }
}
