/*
 * Loads the safety-stock records that are valid today for the organisations in the scheme's supply
 * relations, and fills the scheme's demand-side and supply-side inventory level maps with them.
 * The scheme and the material ids come from BalanceInvContext. The step stops early with a message
 * if the scheme has no inventory level, if its dimensions lack business org plus material group or
 * material, or if no organisation needs querying. When material is not a dimension, records kept
 * per material group are joined to that group's materials. Each map key is built by joining
 * match-field values with "$".
 */
package kd.scmc.im.business.balanceinv.steps.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.InvLevelInfo;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

public class BalanceInvInitInvLevelStep implements IBalanceInventoryStep {

    /**
     * Shared by every return path; the early returns set only a detail message and never set the
     * processed count.
     */
    private StepResult stepResult = new StepResult();
    private String ALGO = "kd.scmc.im.business.balanceinv.steps.impl.BalanceInvInitInvLevelStep";

    @Override
    public StepResult execute() {

        BalanceInvContext ctx = BalanceInvContext.get();
        BalanceInventoryScheme balanceScheme = ctx.getScheme();

        // Without an inventory level in the scheme there is nothing to load, so the step ends
        // here.
        if (balanceScheme.getInvLevelInfoId() == null) {
            stepResult.setDetailMsg(ResManager.loadKDString("方案中未维护库存水位，无需初始化水位信息。", "BalanceInvInitInvLevelStep_0",
                    "scmc-im-business", new Object[0]));
            return stepResult;
        }

        final String entityNum = ctx.getEntityNum();
        ctx.getBillIds();
        Set<String> dimensionFields = balanceScheme.getInvDimensionInfo().getDimensions();
        List<String> matchFields = balanceScheme.getInvDimensionInfo().getInvLevelFields();

        boolean withMaterial = dimensionFields.contains("bd_material");
        // Business org is required, plus either material group or material: {bos_org,
        // bd_materialgroup} passes, while {bos_org} alone or {bd_material} alone fails.
        if (!((dimensionFields.contains("bos_org"))
                && (dimensionFields.contains("bd_materialgroup") || withMaterial))) {
            stepResult.setDetailMsg(ResManager.loadKDString("库存水位维度不满足条件：库存水位维度中必须有业务组织，物料分类或物料。", "BalanceInvInitInvLevelStep_2",
                    "scmc-im-business", new Object[0]));
            return stepResult;
        }
        // 判断需求模型是否映射了仓库字段，没有则需求侧匹配时不按仓库匹配
        Map<String, String> modelInfo = balanceScheme.getDemandModel().getTarget2SourceFieldMap(entityNum);
        // The warehouse is matched on the demand side only when the demand model maps the entry
        // stock field for this entity.
        boolean isThreeDimension = modelInfo.containsKey("entryentity.stock");
        List<String> demandMatchFields = new ArrayList<>();
        demandMatchFields.addAll(matchFields);
        // Dropping the warehouse here means a demand key can have one segment fewer than the
        // supply key built from the same row.
        if (!isThreeDimension) {
            demandMatchFields.remove("entryentity.bd_warehouse");
        }
        Set<Long> materialIdSet = ctx.getMaterialIdSet();
        Map<Long, SupplyRelation> supplyRelationMap = balanceScheme.getSupplyRelationMap();
        Set<Long> allOrgIdSet = new HashSet(16);
        Set<Long> supplyOrgIdSet = new HashSet(16);
        // Every key of the supply relation map is a demand org, even when its relation is null.
        Set<Long> demandOrgIdSet = new HashSet(supplyRelationMap.size());

        for (Map.Entry<Long, SupplyRelation> supplyRelationEntry : supplyRelationMap.entrySet()) {
            demandOrgIdSet.add(supplyRelationEntry.getKey());
            allOrgIdSet.add(supplyRelationEntry.getKey());

            // A null relation still counts its org as a demand org, but it contributes no supply
            // orgs.
            if (supplyRelationEntry.getValue() == null) {
                continue;
            }
            for (Map.Entry<Long, Boolean> supplyOrgEntry : supplyRelationEntry.getValue().getSupplyOrg2ProviderMap().entrySet()) {
                // Only supply orgs flagged false are queried and treated as supply orgs; those
                // flagged true are left out of both sets.
                if (!supplyOrgEntry.getValue()) {
                    allOrgIdSet.add(supplyOrgEntry.getKey());
                    supplyOrgIdSet.add(supplyOrgEntry.getKey());
                }
            }
        }
        if (allOrgIdSet.isEmpty()) {
            stepResult.setDetailMsg(
                    ResManager.loadKDString("需要查询安全库存的组织为空，无需初始化水位信息。", "BalanceInvInitInvLevelStep_1", "scmc-im-business", new Object[0]));
            return stepResult;
        }
        // 只查询相关组织当前有效的安全库存数据
        QFilter orgFilter = new QFilter("entryentity.bos_org", "in", allOrgIdSet);
        QFilter typeFilter = new QFilter("entryentity.plantype", "=", "C");
        // Both bounds are inclusive, so a record from today through today is still included.
        QFilter validateFilter = new QFilter("entryentity.datestart", "<=", TimeServiceHelper.today())
                .and("entryentity.dateend", ">=", TimeServiceHelper.today());
        DataSet dataSet;
        if (withMaterial) {
            String selector = "entryentity.bos_org,entryentity.bd_material,entryentity.bd_warehouse,"
                    + "entryentity.bd_materialgroupstandard,entryentity.bd_materialgroup,"
                    + "entryentity.safeinv,entryentity.leadtime";
            QFilter materialFilter = new QFilter("entryentity.bd_material", "in", materialIdSet);
            dataSet = QueryServiceHelper.queryDataSet(ALGO, "msplan_invlevel", selector,
                    new QFilter[] { orgFilter, materialFilter, typeFilter, validateFilter }, "");
        } else {
            String selector = "entryentity.bos_org,entryentity.bd_warehouse,"
                    + "entryentity.bd_materialgroupstandard,entryentity.bd_materialgroup,"
                    + "entryentity.safeinv,entryentity.leadtime";
            dataSet = QueryServiceHelper.queryDataSet(ALGO, "msplan_invlevel", selector,
                    new QFilter[] { orgFilter, typeFilter, validateFilter }, "");
            // 通过物料分类关联出物料
            QFilter metirialFilter = new QFilter("material", "in", materialIdSet);
            DataSet matGroupDataSet = QueryServiceHelper.queryDataSet(ALGO, "bd_materialgroupdetail", "group,material",
                    new QFilter[] { metirialFilter }, "");
            // The alias renames "material" to "entryentity.bd_material", so rows expose the same
            // field name as in the material branch and match fields can read it. A group record
            // yields one row for each of the requested materials in that group.
            dataSet = dataSet.join(matGroupDataSet).on("entryentity.bd_materialgroup", "group")
                    .select((selector + ",material " + "entryentity.bd_material").split(",")).finish();
        }
        StringBuilder matchValueBuilder = new StringBuilder();
        int processData = 0;
        // An org that is both a demand and a supply org lands in both maps with the same
        // InvLevelInfo object. A later row with the same key overwrites an earlier one.
        for (Row row : dataSet) {
            processData++;
            Long orgId = row.getLong("entryentity.bos_org");
            InvLevelInfo invLevelInfo = new InvLevelInfo();
            invLevelInfo.setSafeQty(row.getBigDecimal("entryentity.safeinv"));
            invLevelInfo.setLeadTime(row.getInteger("entryentity.leadtime"));
            if (demandOrgIdSet.contains(orgId)) {
                for (String matchField : demandMatchFields) {
                    // With match fields [entryentity.bos_org, entryentity.bd_material] holding 100
                    // and 200, the key is "100$200$".
                    matchValueBuilder.append((Object) row.get(matchField)).append("$");
                }
                balanceScheme.getDemandInvLevelMap().put(matchValueBuilder.toString(), invLevelInfo);
                // The builder is cleared so the supply key below does not start with the demand
                // key.
                matchValueBuilder.setLength(0);
            }

            if (supplyOrgIdSet.contains(orgId)) {
                for (String matchField : matchFields) {
                    matchValueBuilder.append((Object) row.get(matchField)).append("$");
                }
                balanceScheme.getSupplyInvLevelMap().put(matchValueBuilder.toString(), invLevelInfo);
                matchValueBuilder.setLength(0);
            }
        }
        // This counts every row read, including rows whose keys overwrote earlier entries.
        stepResult.setProcessData(processData);

        return stepResult;
    }
}
