/*
 * Checks inventory bills against the inventory transaction scheme each bill references. validate
 * gathers every referenced scheme key and loads all schemes in one cached batch. For each bill row
 * it then runs two kinds of checks for each direction the scheme enables: checkValueNull reports
 * required inbound or outbound fields left empty, and checkValueRange reports row values the
 * scheme does not allow. checkValueRange uses checkDynamicObjectCollection for inventory type and
 * status membership, and checkEntryOwnerKeeper for the owner and keeper types tied to the matching
 * inventory type row. Empty-field errors are raised whenever found, while range errors are
 * suppressed for some business types.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang3.StringUtils;

public class BillInvSchemeValidator extends AbstractValidator {

    /**
     * Fields that must be filled on a row when the scheme enables inbound update; every bill uses
     * this set except the single case picked out in getInCheckFields.
     */
    private static String[] inCheckFieldsNonOrg = {
            "owner", "keeper", "ownertype", "keepertype", "invstatus", "invtype"};
    /**
     * 当入库单据的保管者类型为组织 则 保管者校验不走方案
     */
    private static String[] inCheckFieldsOrg = {
            "owner", "ownertype",  "invstatus", "invtype"};
    /**
     * Outbound fields checked when the scheme enables outbound update; this direction has no
     * alternate set.
     */
    private static String[] outCheckFields = {
            "outowner", "outkeeper", "outownertype", "outkeepertype" , "outinvstatus", "outinvtype"};

    @Override
    public void validate() {
        try(TraceSpan span = Tracer.create("BillInvSchemeValidator", "validate")) {
            // Only the first entity's type is read, so the whole batch is treated as one bill
            // type, and the array must hold at least one entity.
            String entityType = this.dataEntities[0].getDataEntity().getDataEntityType().getName();

            // im_locationtransfer 单据不执行此校验器
            if ("im_locationtransfer".equals(entityType)) {
                return;
            }

            //使用到的库存事务方案集合
            Set<Object> invSchemes = new HashSet<>(16);
            // Distinct scheme keys are collected first so that all schemes load in a single call
            // below. Bills without a scheme add nothing, and the set drops duplicates when many
            // bills share one scheme.
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObject scheme = bill.getDynamicObject("invscheme");
                if (scheme != null) {
                    invSchemes.add(scheme.getPkValue());
                }
            }

            //库存事务方案查询
            Map<Object, DynamicObject> incSchemeMap = BusinessDataServiceHelper.loadFromCache(invSchemes.toArray(), "im_invscheme");

            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObject invScheme = bill.getDynamicObject("invscheme");

                // 库存事务方案允许为空
                if (invScheme != null) {
                    // 取缓存中的对象
                    if (invScheme.getPkValue() != null) {
                        // Replaces the bill's reference with the fully loaded scheme from the
                        // batch, so its entry collections and flags can be read. A reference with
                        // no key is used as it is.
                        invScheme = incSchemeMap.get(invScheme.getPkValue());
                    }
                    String entityName = bill.getDataEntityType().getName();
                    // The scheme's keeper type, not the row's, decides which inbound field set
                    // applies.
                    String keeperType = invScheme.getString("keepertype");

                    // 获取到对应单据/保管者类型的入库校验字段
                    String[] inCheckFields = getInCheckFields(entityName, keeperType);

                    // Each flag enables one direction on its own; when both are off, no row of
                    // this bill is checked.
                    boolean isInUpdate = invScheme.getBoolean("isinupdate");
                    boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
                    // Each row gets fresh builders, so messages never carry over between rows; i +
                    // 1 gives the 1-based row number used in messages.
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject entry = (DynamicObject) entries.get(i);
                        StringBuilder entryMsg = new StringBuilder();
                        StringBuilder entryRangeCheck = new StringBuilder();
                        StringBuilder msg = new StringBuilder();
                        StringBuilder rangeCheckMsg = new StringBuilder();
                        if (isInUpdate) {
                            // 在校验值是否存在
                            String checkMsg = checkValueNull(entry, inCheckFields);

                            if (StringUtils.isNotEmpty(checkMsg)) {
                                // Empty-field text is prefixed by its direction, so a row failing
                                // in both directions yields one message holding the inbound part
                                // and then the outbound part.
                                entryMsg.append(ResManager.loadKDString("库存事务开启入库更新：", "BillInvSchemeValidator_0", "scmc-im-opplugin", new Object[0])).append(checkMsg);
                            }
                            // 在校验值是否在范围内
                            String checkValueRangeMsg = checkValueRange(invScheme, entry, "inUpdate");
                            if (StringUtils.isNotEmpty(checkValueRangeMsg)) {
                                entryRangeCheck.append(checkValueRangeMsg);
                            }
                        }
                        if (isOutUpdate) {
                            String checkMsg = checkValueNull(entry, outCheckFields);

                            if (StringUtils.isNotEmpty(checkMsg)) {
                                entryMsg.append(ResManager.loadKDString("库存事务开启出库更新：", "BillInvSchemeValidator_1", "scmc-im-opplugin", new Object[0])).append(checkMsg);
                            }
                            // 在校验值是否在范围内
                            String checkValueRangeMsg = checkValueRange(invScheme, entry, "outUpdate");
                            if (StringUtils.isNotEmpty(checkValueRangeMsg)) {
                                // Adds the separator only when an inbound range result already
                                // exists; for example, "X" and "Y" become "X，Y".
                                if (StringUtils.isNotEmpty(entryRangeCheck)) {
                                    entryRangeCheck.append("，");
                                }
                                entryRangeCheck.append(checkValueRangeMsg);
                            }
                        }
                        if (StringUtils.isNotEmpty(entryMsg)) {
                            msg.append(ResManager.loadKDString("物料明细第", "BillInvSchemeValidator_2", "scmc-im-opplugin", new Object[0])).append(i + 1).append(ResManager.loadKDString("行，", "BillInvSchemeValidator_3", "scmc-im-opplugin", new Object[0])).append(entryMsg);
                            // Empty-field errors are reported whatever the business type, unlike
                            // the range errors below.
                            this.addErrorMessage(entity, msg.toString());
                        }

                        // A bill with no business type yields an empty code, and an empty code
                        // also disables the range error.
                        String bizType = bill.get("biztype") == null ? "" : bill.getString("biztype.number");

                        //业务类型为空或为370、380、350、351时不做范围校验
                        if (StringUtils.isNotEmpty(entryRangeCheck) && !bizType.isEmpty()&& !"370".equals(bizType) && !"380".equals(bizType) && !"350".equals(bizType) && !"351".equals(bizType))
                        {
                            // Range errors carry the 1-based row number and a closing phrase,
                            // giving one message per row that covers both directions.
                            rangeCheckMsg.append(ResManager.loadKDString("物料明细第", "BillInvSchemeValidator_5", "scmc-im-opplugin", new Object[0])).append(i + 1).append(ResManager.loadKDString("行，", "BillInvSchemeValidator_3", "scmc-im-opplugin", new Object[0])).append(entryRangeCheck).append(ResManager.loadKDString("与库存事务不一致。", "BillInvSchemeValidator_6", "scmc-im-opplugin", new Object[0]));
                            this.addErrorMessage(entity, rangeCheckMsg.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a comma-separated list of display names for the row fields the scheme does not allow
     * in one direction, or an empty string when all match. Any direction value other than
     * "inUpdate" selects the outbound keys.
     */
    private String checkValueRange(DynamicObject invScheme, DynamicObject entry, String updateDirection) {
        StringBuilder msg = new StringBuilder();
        String invTypeEntryKey;
        String invStatusEntryKey;
        String ownerTypeKey;
        String keeperTypeKey;
        String entryInvTypeKey;
        String entryInvStatusKey;
        String entryOwnerTypeKey;
        String entryKeeperTypeKey;

        // Scheme-side keys name the scheme's entry collections and their owner and keeper type
        // columns; row-side keys name the matching fields on the bill row.
        if ("inUpdate".equals(updateDirection)) {
            invTypeEntryKey = "invtypeentry";
            invStatusEntryKey = "invstatusentry";
            ownerTypeKey = "ownertype1";
            keeperTypeKey = "keepertype1";
            entryInvTypeKey = "invtype";
            entryInvStatusKey = "invstatus";
            entryOwnerTypeKey = "ownertype";
            entryKeeperTypeKey = "keepertype";
        } else {
            invTypeEntryKey = "outinvtypeentry";
            invStatusEntryKey = "outinvstatusentry";
            ownerTypeKey = "outownertype1";
            keeperTypeKey = "outkeepertype1";
            entryInvTypeKey = "outinvtype";
            entryInvStatusKey = "outinvstatus";
            entryOwnerTypeKey = "outownertype";
            entryKeeperTypeKey = "outkeepertype";
        }

        DynamicObjectCollection invTypeList = invScheme.getDynamicObjectCollection(invTypeEntryKey);
        DynamicObjectCollection invStatusList = invScheme.getDynamicObjectCollection(invStatusEntryKey);


        DynamicObject invType = entry.getDynamicObject(entryInvTypeKey);
        DynamicObject invStatus = entry.getDynamicObject(entryInvStatusKey);
        String ownerType = entry.getString(entryOwnerTypeKey);
        String keeperType = entry.getString(entryKeeperTypeKey);

        //校验单据上的库存类型是否存在于方案的库存类型区间
        //1、若不存在，将此字段名存入msg，反之不要存入msg
        boolean checkInvType = checkDynamicObjectCollection(invTypeList, invType, entryInvTypeKey);
        // checkDynamicObjectCollection returns true when the value is absent from the scheme, so
        // true means the field is reported.
        if (checkInvType) {
            msg.append(getDisplayName(entry, entryInvTypeKey)).append("，");
        }
        //校验单据上的状态类型是否存在于方案的状态类型区间
        //1、若不存在，将此字段名存入msg，反之不要存入msg
        boolean checkInvInvStatus = checkDynamicObjectCollection(invStatusList, invStatus, entryInvStatusKey);
        if (checkInvInvStatus) {
            msg.append(getDisplayName(entry, entryInvStatusKey)).append("，");
        }

        // Owner and keeper types are judged against the scheme row for the row's inventory type,
        // so they are checked only after inventory type and status both pass.
        if (StringUtils.isEmpty(msg)) {
            //校验货主是否存在于方案库存事务分录中对应的货主
            boolean checkOwnerType = checkEntryOwnerKeeper(invTypeList, ownerType, ownerTypeKey, invType, entryInvTypeKey);
            if (!checkOwnerType) {
                msg.append(getDisplayName(entry, entryOwnerTypeKey)).append("，");
            }

            //校验保管者是否存在于方案库存事务分录中对应的保管者
            boolean checkKeeperType = checkEntryOwnerKeeper(invTypeList, keeperType, keeperTypeKey, invType, entryInvTypeKey);
            if (!checkKeeperType) {
                msg.append(getDisplayName(entry, entryKeeperTypeKey)).append("，");
            }
        }

        if (StringUtils.isNotEmpty(msg)) {
            // Removes the separator left after the last name; for example, "X，Y，" becomes "X，Y".
            msg.deleteCharAt(msg.length() - 1);
        }

        return msg.toString();

    }

    /**
     * Returns true when the row's reference is not in the scheme's allowed list, comparing primary
     * keys taken from baseDataKey of each scheme entry; scheme entries without a reference are
     * ignored. A null row value returns false. Example: with allowed keys A and B, a row key of C
     * gives true.
     */
    private boolean checkDynamicObjectCollection(DynamicObjectCollection invTypeList, DynamicObject invType, String baseDataKey) {
        if (invType == null) {
            return false;
        }
        Object invTypePk = invType.getPkValue();
        List<Object> pks = new ArrayList<>(invTypeList.size());
        for (DynamicObject invSchemeInvType : invTypeList) {
            DynamicObject invBaseData = invSchemeInvType.getDynamicObject(baseDataKey);
            if (invBaseData != null) {
                pks.add(invBaseData.getPkValue());
            }
        }
        return !pks.contains(invTypePk);
    }


    /**
     * 校验分录中的货主或保管者是否存在库存事务分录中
     */
    private boolean checkEntryOwnerKeeper(DynamicObjectCollection invTypeList, String ownerKeeperType, String ownerKeeperTypeKey, DynamicObject invType, String invTypeKey) {
        // A row with no inventory type passes here; checkValueNull reports the empty inventory
        // type under the same direction flag.
        if (invType == null) {
            return true;
        }
        Object invTypePkValue = invType.getPkValue();

        // 遍历库存事务分录
        for (DynamicObject invTypeEntry : invTypeList) {
            // 获取库存事务库存分录中的库存id
            DynamicObject schemeInvType = invTypeEntry.getDynamicObject(invTypeKey);

            // Scheme entries without an inventory type cannot match and are skipped.
            if (schemeInvType != null) {
                Object schemeInvTypePkValue = schemeInvType.getPkValue();

                // 库存id相等再校验货主
                if (schemeInvTypePkValue.equals(invTypePkValue)) {
                    // 库存事务分录中的货主
                    String schemeOwnerKeeperType = invTypeEntry.getString(ownerKeeperTypeKey);

                    // A null ownerKeeperType (already reported by checkValueNull) matches no
                    // filled type. The check passes if any one matching row has an equal type,
                    // even when several rows share that inventory type.
                    boolean isEqual = Objects.equals(ownerKeeperType, schemeOwnerKeeperType);
                    // 对应库存id中的货主类型相等时返回true
                    if (isEqual) {
                        return true;
                    }
                }
            }
        }

        // 未找到库存类型相等且货主类型相等的分录
        return false;
    }

    /**
     * 校验单据分录字段值是否为空，为空的话，返回String
     */
    private String checkValueNull(DynamicObject entry, String... args) {
        StringBuilder msg = new StringBuilder();
        // Fragments follow the order of args; for example, with owner and keeper both null, the
        // owner fragment comes before the keeper fragment. Only null counts as empty, so a blank
        // string passes.
        for (int i = 0; i < args.length; i++) {
            Object value = entry.get(args[i]);
            if (value == null) {
                // 字段名  + “字段不能为空”
                msg.append(getDisplayName(entry, args[i])).append(ResManager.loadKDString("字段不能为空。", "BillInvSchemeValidator_4", "scmc-im-opplugin", new Object[0]));
            }
        }
        return msg.toString();
    }

    /**
     * 通过entry 中的Key获取到字段的名字
     */
    private String getDisplayName(DynamicObject entry, String key) {
        // The key must be a property of the entry's type, and the label is that property's
        // localized display name.
        return ((IDataEntityProperty)entry.getDataEntityType().getProperties().get(key)).getDisplayName().toString();
    }

    private String[] getInCheckFields(String entityName, String keepErType) {
        // Only the "im_materialreqoutbill" entity whose scheme keeper type is "bos_org" gets the
        // reduced set without keeper fields. Every other combination, including a null keeper
        // type, gets the full set.
        if ("im_materialreqoutbill".equals(entityName) && "bos_org".equals(keepErType)) {
            return inCheckFieldsOrg;
        } else {
            return inCheckFieldsNonOrg;
        }
    }

}
