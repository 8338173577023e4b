package kd.scmc.im.consts;

/**
 * 应付核销结果的一行：被核销的入/出库单分录及其核销数量、金额和反写上游的数量
 */
public class APVerifyEntryModel extends VerifyEntryModel<APVerifyAsstEntryModel> {
}
