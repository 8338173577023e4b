/*
 * Runs the automatic output step of a balance run: it reads the advice id set and scheme from the
 * current BalanceInvContext and hands them, with this step's result object, to
 * BalanceInvExecuteHelper.autoOutPut, which fills that result in.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.Set;

import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 平衡算法自动输出步骤
 */
public class BalanceInvAutoOutPutStep implements IBalanceInventoryStep{
	
	/**
	 * Each step instance holds one result, so repeated execute calls reuse and return the same
	 * object.
	 */
	private StepResult stepResult = new StepResult();
    
    @Override
    public StepResult execute(){
        
        BalanceInvContext ctx = BalanceInvContext.get();
        
        Set<Long> adviseIdSet = ctx.getAdviseIdSet();
        BalanceInventoryScheme scheme = ctx.getScheme();
        
        BalanceInvExecuteHelper.autoOutPut(adviseIdSet,scheme,this.stepResult);
        return this.stepResult;
    }
	
}
