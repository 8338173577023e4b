package kd.scmc.im.consts;

/**
 * 应付核销结果的辅助核销明细：一行核销分录下的辅助分录及其核销数量
 */
public class APVerifyAsstEntryModel extends VerifyAsstEntryModel {
}
