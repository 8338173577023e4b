package kd.scmc.im.mservice.api.mdc;

import java.util.List;

/**
 * 根据反冲库存异常表ID批量更新工单工序计划明细“统计字段：反冲状态”字段
 *
 */
public interface MdcBackFlushUpdateBFStatusService {
    /**
     * 根据反冲库存异常表ID批量更新工单工序计划明细“统计字段：反冲状态”字段
     * @param entryIds 库存异常表ID
     * @param entityNumber 实体编码
     */
    void updateBFStatusByEntryId(List<Object> entryIds, String entityNumber);
}
