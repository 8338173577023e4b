/*
 * Switches the default business type of the standard adjustment bill type from business type
 * number 510 to number 515, and runs this at most until a flag is set. beforeExecuteSqlWithResult
 * first calls checkUpgrade to read the AdjustDefBizParam flag in t_im_invdbparam on the scm route.
 * It then checks that an enabled business type 515 exists and reads the bill type parameter JSON
 * from the sys route. It rewrites the isdefault flags, batch-updates the changed rows, and only
 * then sets the flag to '1', so a later run returns early.
 */
package kd.scmc.im.mservice.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * AdjustDefaultBizTypeUpgradeServiceImpl
 * 库存调整单默认业务类型修改为其他转换升级脚本
 *
 */
public class AdjustDefaultBizTypeUpgradeServiceImpl implements IUpgradeService {

    private static String[] billFromId = new String[]{"im_adjustbill"};
    /**
     * Only query rows whose joined bill type fnumber equals this value are parsed and rewritten;
     * every other bill type of the form is skipped.
     */
    private static final String DEFAULTBILL_TYPE = "im_Adjustbill_STD_BT_S";
    private static final String IM_INVDBPARAM_KEY = "AdjustDefBizParam";
    private static final String MATERIAL_TRANS_BIZ_NUM = "510";
    private static final String OTHER_TRANS_BIZ_NUM = "515";
    private static Log logger = LogFactory.getLog(AdjustDefaultBizTypeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute sysRoute = new DBRoute("sys");
        // The flag is already '1', so the method reports success without reading or writing any
        // bill type data.
        if (checkUpgrade()) {
            result.setSuccess(true);
            result.setLog("no need to update");
            return result;
        }
        QFilter qFilter = new QFilter("number","=", OTHER_TRANS_BIZ_NUM).and("enable","=","1");
        DynamicObject otherBiz = BusinessDataServiceHelper.loadSingle("bd_biztype","id",qFilter.toArray());
        // With no enabled business type 515, the method returns without calling setSuccess(true),
        // and neither the data nor the flag changes.
        if(otherBiz==null){
            result.setLog(ResManager.loadKDString("其他转换的业务类型已被禁用","AdjustDefaultBizTypeUpgradeServiceImpl_0","scmc-im-mservice"));
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fformid,a.fbilltypeid,a.fdata,b.fnumber ");
        sqlBuilder.append("from t_bas_billtypeparameter a left join T_BAS_BILLTYPE b on a.fbilltypeid = b.fid where ");
        sqlBuilder.appendIn("a.fformid",billFromId);
        logger.info("开始查询库存单据类型。");
        DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sqlBuilder);
        logger.info("查询库存单据类型结束。");
        List<Object[]> paramList = new ArrayList<>(32);
        logger.info("开始处理批量更新的参数。");
        boolean changeDefault = false;
        // changeDefault is declared outside this loop and is not reset per row, so it stays true
        // for later rows once any row sets it.
        for (Row row : billTypeDataSet) {
            Object number = row.get("fnumber");
            if(!DEFAULTBILL_TYPE.equals(number)){
                continue;
            }
            Object billTypeId = row.get("fbilltypeid");
            String fdata = row.getString("fdata");
            // fdata is parsed as a map whose entryentity list holds entries with a Boolean
            // isdefault and a biztypenumber map carrying number.
            Map<String,Object> bizTypeMap = (Map<String,Object>) JSON.parse(fdata);
            List<Map<Object,Object>> entryList = (List<Map<Object,Object>>)bizTypeMap.get("entryentity");
            for (Map<Object,Object> entryEntity : entryList) {
                Boolean isDefault = (Boolean) entryEntity.get("isdefault");
                Map<Object,Object> biztypenumberMap = (Map<Object,Object>) entryEntity.get("biztypenumber");
                Object bizNum = biztypenumberMap.get("number");
                // Example: entries {510, isdefault true} and {515, isdefault false} set
                // changeDefault; if 510 is present but not default, nothing is set.
                if(isDefault && MATERIAL_TRANS_BIZ_NUM.equals(bizNum)){
                    changeDefault = true;
                    break;
                }
            }
            if(changeDefault) {
                // This second pass clears isdefault on 510 and sets it on 515, leaving other
                // entries alone, so the example ends with 515 as the only default.
                for (Map<Object,Object> entryEntity : entryList) {
                    Map<Object,Object> biztypenumberMap = (Map<Object,Object>) entryEntity.get("biztypenumber");
                    Object bizNum = biztypenumberMap.get("number");
                    if (MATERIAL_TRANS_BIZ_NUM.equals(bizNum)) {
                        entryEntity.put("isdefault", Boolean.FALSE);
                    } else if (OTHER_TRANS_BIZ_NUM.equals(bizNum)) {
                        entryEntity.put("isdefault", Boolean.TRUE);
                    }
                }
                bizTypeMap.put("entryentity", entryList);
                JSONObject jsonObject = new JSONObject(bizTypeMap);
                // The array order matches the update placeholders: the new fdata text first, then
                // fbilltypeid.
                paramList.add(new Object[]{jsonObject.toString(), billTypeId});
            }
        }
        // No row had 510 as its default, so the method returns without writing rows or setting the
        // flag.
        if(!changeDefault){
            result.setLog(ResManager.loadKDString("默认的业务类型不是物料转换","AdjustDefaultBizTypeUpgradeServiceImpl_1","scmc-im-mservice" ));
            return result;
        }
        logger.info("处理批量更新的参数结束。");
        // The batch runs in a new transaction, and try-with-resources closes that transaction
        // handle.
        try(TXHandle h = TX.requiresNew()){
            logger.info("开始执行更新，执行SQL语句为：【update t_bas_billtypeparameter set fdata = ? where fbilltypeid = ?】；更新参数是：【"+paramList.toString()+"】。");
            DB.executeBatch(sysRoute, "update t_bas_billtypeparameter set fdata = ? where fbilltypeid = ?",paramList);
            logger.info("执行更新成功。");
        }
        // The flag is written after the batch, on the scm route and outside that transaction, so a
        // later run stops at checkUpgrade.
        DB.execute(new DBRoute("scm"), "update t_im_invdbparam set fvalue = '1' where fkey = ?", new Object[]{IM_INVDBPARAM_KEY});
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    // Returns true when the upgrade flag has already been set to '1'.
    private boolean checkUpgrade() {
        String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";
        boolean flag = false;
        try (DataSet switchSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), switchSql, new Object[]{IM_INVDBPARAM_KEY})) {
            Iterator iterator = switchSet.iterator();
            String value;
            // Every row for the key is scanned, and any row with value '1' makes the result true;
            // an empty result set gives false.
            do {
                if (!iterator.hasNext()) {
                    return flag;
                }
                Row row = (Row)iterator.next();
                value = row.getString("value");
            } while(!"1".equals(value));
            flag = true;
        }
        return flag;
    }

}
