package kd.scmc.im.formplugin.transbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.DataStore;
import kd.bos.standin.Launcher;

class TransApplyBillTest {

    private static final String DATA = "src/test/resources/screens8/transapply.json";

    /**
     * The first action must be the pk value, since args[3] is "--pk" with no value of its own.
     */
    private static List<?> rows(String... actions) throws IOException {
        DataStore.load(Path.of(DATA));
        String[] args = new String[actions.length + 4];
        args[0] = "form";
        args[1] = "im_transapply";
        args[2] = TransApplyBill.class.getName();
        args[3] = "--pk";
        System.arraycopy(actions, 0, args, 4, actions.length);
        return (List<?>) ((Map<?, ?>) Launcher.run(args).get("bill")).get("billentry");
    }

    private static Object id(Object row, String field) {
        Object value = ((Map<?, ?>) row).get(field);
        // An empty reference reads as a null id instead of failing.
        return value == null ? null : ((Map<?, ?>) value).get("id");
    }

    /** Transfer type A in a started org: every row, a new one too, transfers from and to the apply org. */
    @Test
    void typeAFillsBothOrgsWithTheApplyOrg() throws IOException {
        // Bill 1 has two rows, so the added row is index 2 and must take the defaults too.
        List<?> rows = rows("1", "--set", "transtype=A", "--addrow", "billentry");

        assertEquals(3, rows.size());
        assertEquals(100L, id(rows.get(2), "outorg"));
        assertEquals(100L, id(rows.get(2), "inorg"));
    }

    /** Keepers follow each row's own keeper types: a supplier-kept row gets no org keeper on either side. */
    @Test
    void keepersFollowTheRowsKeeperTypes() throws IOException {
        List<?> rows = rows("1", "--set", "transtype=A");

        assertEquals(100L, id(rows.get(0), "inkeeper"));
        // Row 1 has supplier keeper types in the data.
        assertNull(id(rows.get(1), "inkeeper"));
        assertNull(id(rows.get(1), "keeper"));
    }

    /** Owner type back to org: each row's owner comes from that row's out org. */
    @Test
    void ownersFollowEachRowsOutOrg() throws IOException {
        // Row 0's owner type is set away and back to org, so it fires a real change. Row 1's out
        // org is set to 200 first.
        List<?> rows = rows("1", "--set", "outorg#1=200", "--set", "ownertype#0=bd_supplier", "--set", "ownertype#0=bos_org");

        assertEquals(100L, id(rows.get(0), "owner"));
        assertEquals(200L, id(rows.get(1), "owner"));
    }

    /** A row added while the apply org is empty starts without orgs instead of failing. */
    @Test
    void rowAddedWithoutApplyOrgHasNoOrgs() throws IOException {
        // With the apply org cleared, the added row must come out with empty orgs.
        List<?> rows = rows("1", "--set", "org=null", "--addrow", "billentry");

        assertEquals(3, rows.size());
        assertNull(id(rows.get(2), "outorg"));
    }
}
