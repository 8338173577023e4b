/*
 * Generates advises for demand quantities that found no supply match. Unmatched info keyed by
 * demand entry id is grouped by advise type, and the helper generates the advises and returns
 * their ids, which are added to the context set. The unmatched map is cleared afterwards.
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.UnMatchInfo;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/** 
 * @desc 根据未匹配信息，按建议类型分组生成利库建议，
 * 并将生成的利库建议id放入上下文供后续步骤使用
 * 
 **/
public class BalanceInvGenUnMatchAdviseStep implements IBalanceInventoryStep{
	
	private static Log logger = LogFactory.getLog(BalanceInvGenUnMatchAdviseStep.class);

	/**
	 * Passed to the helper during generation and returned as this step's result.
	 */
	private StepResult stepResult = new StepResult();
	
	 //需求组织对应库存组织的缓存
    private Map<Long, Long> demandOrgCache = new HashMap<>();

	@Override
	public StepResult execute() {
		BalanceInvContext ctx = BalanceInvContext.get();
		String entityNum = ctx.getEntityNum();
		BalanceInventoryScheme scheme = ctx.getScheme();
		// 未匹配信息
		Map<Long, List<UnMatchInfo>> entryIdUnMatchMap = ctx.getEntryIdUnMatchMap();
		// 按建议类型对未匹配信息分组
        Map<String, List<UnMatchInfo>> groupedUnMatchInfo = BalanceInvExecuteHelper.getGroupedUnMatchInfoWithAdviseType(entityNum, entryIdUnMatchMap);
        // 生成未匹配的利库建议
        Set<Long> adviseIdSet = BalanceInvExecuteHelper.genUnMatchedBalanceAdvise(scheme, groupedUnMatchInfo, demandOrgCache, stepResult, entryIdUnMatchMap);
        
        // addAll keeps any ids already present in the context set.
        ctx.getAdviseIdSet().addAll(adviseIdSet);
		// 处理完成之后，清除该值
		ctx.getEntryIdUnMatchMap().clear();
		return stepResult;
	}

}
