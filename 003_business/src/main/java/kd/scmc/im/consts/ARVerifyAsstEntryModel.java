/*
 * Adds one boolean flag, hasfinar, to the shared auxiliary verify detail; it starts false.
 */
package kd.scmc.im.consts;

/**
 * 应收核销结果的辅助核销明细：一行核销分录下的辅助分录及其核销数量
 */
public class ARVerifyAsstEntryModel extends VerifyAsstEntryModel {

    private boolean hasfinar;

    public boolean isHasfinar() {
        return hasfinar;
    }

    public void setHasfinar(boolean hasfinar) {
        this.hasfinar = hasfinar;
    }
}
