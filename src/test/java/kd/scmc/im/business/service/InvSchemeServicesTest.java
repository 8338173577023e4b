/*
 * Runs each inventory-scheme service against the records in scheme.json and checks what it prints.
 * call builds the class name from the service prefix and passes Launcher the verb "call", that
 * class, the method name, a constructor spec that opens the service over one bill, and then the
 * method's own arguments. Default-owner tests read the "result" entry. F7 tests read the "f7
 * owner#0" entry, which holds the filters, custom parameters and cancel flag that were set up for
 * the owner F7 on row 0.
 */
package kd.scmc.im.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/**
 * The nine scheme services on biz/scheme.json: inventory org 100 is entrusted by companies 300
 * (its own) and 301; sales org 101 belongs to 301, org 102 to 302.
 */
class InvSchemeServicesTest {

    @BeforeEach
    void load() throws Exception {
        // The file is reloaded before every test, so each test starts from the same records.
        DataStore.load(Path.of("src/test/resources/biz/scheme.json"));
    }

    @Test
    void otherOutOwnerIsTheCustomerOfTheReturnApply() {
        assertEquals(700L, call("OtherOut", "im_otheroutbill", 1, "getDefalutOwner", "\"bd_customer\"", "0").get("result"));
    }

    @Test
    void transInWithTransitAOwnsByTheOutOrg() {
        assertEquals(300L, call("Trans", "im_transinbill", 2, "getDefalutOwner", "\"bos_org\"", "0").get("result"));
    }

    @Test
    void productOwnerF7IsLimitedToTheOrgsOwners() {
        Map<String, Object> f7 = f7(call("Product", "im_productinbill", 3, "setOwnerF7Select", F7, "0"));
        // Filters are compared as printed strings, so the order 300 then 301 is part of what is
        // expected.
        assertEquals(List.of("id in [300, 301]"), f7.get("filters"));
        assertEquals(Map.of("orgFuncId", "10"), f7.get("customParams"));
    }

    @Test
    void otherInCustomerOwnerIsTheHeaderCustomer() {
        Map<String, Object> printed = call("OtherIn", "im_otherinbill", 4, "getDefalutOwner", "\"bd_customer\"", "0");
        // This service prints its result as a map rather than as a bare id, so the id is read out
        // of that map.
        assertEquals(700L, ((Map<?, ?>) printed.get("result")).get("id"));
    }

    @Test
    void materialReqOutVmiSupplierF7() {
        Map<String, Object> f7 = f7(call("MReqOut", "im_materialreqoutbill", 5, "setOutOwnerF7Select", F7, "0"));
        assertEquals(List.of("enablevmi = 1"), f7.get("filters"));
    }

    @Test
    void mftProOrderOwnerIsTheSupplyOwner() {
        assertEquals(300L, call("MFTProOrder", "im_mdc_mftproorder", 6, "getDefalutOwner", "\"bos_org\"", "0").get("result"));
    }

    @Test
    void omInOwnerIsTheCompanyOfTheRowsRequestingOrg() {
        assertEquals(301L, call("OmIn", "im_mdc_omcmplinbill", 7, "getDefalutOwner", "\"bos_org\"", "0").get("result"));
    }

    @Test
    void saleOutOwnerIsTheSalesOrgsCompanyWhenItOwnsTheStock() {
        // Bill 8 resolves to company 301. Bill 88, checked next, yields a null result.
        assertEquals(301L, call("SaleOut", "im_saloutbill", 8, "getDefalutOutOwner", "\"bos_org\"", "0").get("result"));
        // org 102's company 302 does not entrust inventory org 100: no default
        assertNull(call("SaleOut", "im_saloutbill", 88, "getDefalutOutOwner", "\"bos_org\"", "0").get("result"));
    }

    @Test
    void manuInOwnerNeedsAShipper() {
        // Bills 9 and 99 share the service and method: the first gives company 300 and the second
        // prints no owner.
        assertEquals(300L, call("Manuin", "im_mdc_mftmanuinbill", 9, "getDefalutOwner", "\"bos_org\"", "0").get("result"));
        assertNull(call("Manuin", "im_mdc_mftmanuinbill", 99, "getDefalutOwner", "\"bos_org\"", "0").get("result"));
    }

    @Test
    void supplierF7WithoutOrgIsCancelledWithATip() {
        Map<String, Object> printed = call("MReqOut", "im_materialreqoutbill", 55, "setOutOwnerF7Select", F7, "0");
        // Besides the cancel flag, the bill's view records what it showed. That record is keyed
        // "view", then the entity, then the id, and here it holds exactly one entry.
        assertEquals(true, f7(printed).get("cancelled"));
        Map<?, ?> view = (Map<?, ?>) printed.get("view im_materialreqoutbill 55");
        assertEquals(1, ((List<?>) view.get("shown")).size());
    }

    @Test
    void vmiBizTypeAddsTheVmiFilterBesideTheClearedListFilter() {
        // MFTProOrder: the VMI filter goes to the filter list, then setFilter(null) clears only the single filter
        Map<String, Object> f7 = f7(call("MFTProOrder", "im_mdc_mftproorder", 6, "setOutOwnerF7Select", F7, "0"));
        assertEquals(List.of("enablevmi = 1"), f7.get("filters"));
    }

    /**
     * The row and F7 key here make up the "f7 owner#0" key that f7() reads back.
     */
    private static final String F7 = "{\"f7\": \"owner\", \"row\": 0}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> f7(Map<String, Object> printed) {
        return (Map<String, Object>) printed.get("f7 owner#0");
    }

    /** Calls a method of the service made on a screen over the bill. */
    static Map<String, Object> call(String service, String entity, long id, String method, String... args) {
        String className = "kd.scmc.im.business.service." + service + "InvSchemeService";
        // Four fixed slots come before the method's own arguments: verb, class, method and
        // constructor spec.
        String[] all = new String[args.length + 4];
        all[0] = "call";
        all[1] = className;
        all[2] = method;
        // For example, OtherOut over bill 1 gives {"new":
        // "kd.scmc.im.business.service.OtherOutInvSchemeService", "args": [{"view":
        // "im_otheroutbill", "id": 1}]}.
        all[3] = "{\"new\": \"" + className + "\", \"args\": [{\"view\": \"" + entity + "\", \"id\": " + id + "}]}";
        // The method's arguments follow the four fixed slots, in the order given.
        System.arraycopy(args, 0, all, 4, args.length);
        return Launcher.run(all);
    }
}
