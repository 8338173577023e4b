package kd.scmc.im.business.balanceinv.steps;

import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * 平衡库存执行步骤接口
 */
public interface IBalanceInventoryStep {

    /**
     * 执行步骤
     */
    public StepResult execute();
}
