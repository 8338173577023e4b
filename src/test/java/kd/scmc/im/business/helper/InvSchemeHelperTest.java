package kd.scmc.im.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

/** InvSchemeHelper and OwnerHelper on biz/scheme.json (other-out bill 1 under scheme 1001, out side only). */
class InvSchemeHelperTest {

    private static final String VIEW = "{\"view\": \"im_otheroutbill\", \"id\": 1}";

    private static final String SERVICE = "{\"new\": \"kd.scmc.im.business.service.OtherOutInvSchemeService\", \"args\": [" + VIEW + "]}";

    @BeforeEach
    void load() throws Exception {
        DataStore.load(Path.of("src/test/resources/biz/scheme.json"));
    }

    @Test
    void schemeOfBillTypeAndBizType() {
        Map<?, ?> scheme = (Map<?, ?>) call(InvSchemeHelper.class, "getInvSchemeByEntityAndBizType", "\"im_otheroutbill\"", "9201").get("result");
        assertEquals(1001L, scheme.get("id"));
    }

    @Test
    void rowsTakeTheSchemesDefaultOutTypeAndItsOwnerTypes() {
        Map<?, ?> row = row(call(InvSchemeHelper.class, "initEntrysValue", VIEW, "{\"ref\": \"im_invscheme\", \"id\": 1001}", "[0]"));
        assertEquals(61L, ((Map<?, ?>) row.get("outinvtype")).get("id"));
        assertEquals("bos_org", row.get("outownertype"));
    }

    @Test
    void defaultOwnerAndKeeperComeFromTheService() {
        Map<?, ?> row = row(call(InvSchemeHelper.class, "setDefalutOwnerAndKeeeper", SERVICE, VIEW, "0"));
        assertEquals(700L, ((Map<?, ?>) row.get("outowner")).get("id"));
        assertEquals(100L, ((Map<?, ?>) row.get("outkeeper")).get("id"));
    }

    @Test
    void orgKeeperIsLockedCustomerOwnerOpen() {
        Map<?, ?> view = (Map<?, ?>) call(InvSchemeHelper.class, "setEntrySchemeEnable", SERVICE, VIEW, "0").get("view im_otheroutbill 1");
        assertEquals(List.of("outkeeper#0"), view.get("locked"));
    }

    @Test
    void ownersOfAnInventoryOrg() {
        assertEquals(List.of(300L, 301L), call(OwnerHelper.class, "getOwners", "100").get("result"));
        assertEquals(301L, call(OwnerHelper.class, "getOwnerDefValue", "101").get("result"));
        // company 300 has no company above it but is accounting itself; an unknown org has no owner at all
        assertEquals(0L, call(OwnerHelper.class, "getDefaultOwner", "999").get("result"));
    }

    private static Map<?, ?> row(Map<String, Object> printed) {
        Map<?, ?> bill = (Map<?, ?>) ((Map<?, ?>) printed.get("view im_otheroutbill 1")).get("bill");
        return (Map<?, ?>) ((List<?>) bill.get("billentry")).get(0);
    }

    private static Map<String, Object> call(Class<?> type, String method, String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "call";
        all[1] = type.getName();
        all[2] = method;
        System.arraycopy(args, 0, all, 3, args.length);
        return Launcher.run(all);
    }
}
