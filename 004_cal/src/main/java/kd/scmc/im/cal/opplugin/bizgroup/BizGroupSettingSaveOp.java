/*
 * Validates and completes business group settings when they are saved, before the save transaction
 * commits. Each setting must have group bill rows. A setting of group type "A" must have exactly
 * one source row, at least one target row and a usable filter on every row with a form. Its form
 * metadata, the entry chosen per form and the select expressions built from enabled rules in
 * cal_calbillrule then feed setRelField, which writes relfield, selfield and text2long onto each
 * row. Any other group type gets every row marked "2" and is rejected if a form repeats.
 */
package kd.scmc.im.cal.opplugin.bizgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BizGroupSettingSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Calculation field keys used both to filter the rule query and, as "formid#calfield" keys, by
     * getSelectFields, which reads all six.
     */
    public static final String[] CALFIELDS = {"billno", "bookdate", "bizdate", "material", "owner", "baseqty"};
    /**
     * Five placeholders: the first source field is used when it is not null, not empty and not a
     * single space; otherwise the second is used.
     */
    private static final String TEXT_CASEWHEN = " case when %s is not null and %s <> '' and %s <> ' ' then %s else %s end ";
    /**
     * Four placeholders: the first field is used unless it is null or zero, otherwise the second.
     */
    private static final String BASEDATA_CASEWHEN = " case when %s is not null and %s <> 0L then %s else %s end ";
    private static final String OTHER_CASEWHEN = " case when %s is not null then %s else %s end ";
    /**
     * The converted value keeps the full field path as its alias, so later readers find it under
     * the unconverted name.
     */
    private static final String TO_CHAR_FMT = "TOCHAR(%s) as %s";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key read or written below must be loaded here, including the three output fields
        // that setRelField fills in. The relation columns fieldkey0 to fieldkey4 are read as
        // "fieldkey" plus the group bill row index.
        e.getFieldKeys().add("grouptype");
        e.getFieldKeys().add("formid");
        e.getFieldKeys().add("fieldkey0");
        e.getFieldKeys().add("fieldkey1");
        e.getFieldKeys().add("fieldkey2");
        e.getFieldKeys().add("fieldkey3");
        e.getFieldKeys().add("fieldkey4");
        e.getFieldKeys().add("relfield");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("selfield");
        e.getFieldKeys().add("text2long");
        e.getFieldKeys().add("filterjson_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // An empty group bill entry is rejected before any type-specific handling.
            DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
            if (groupbillEntry == null || groupbillEntry.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("成组单据不允许为空", "BizGroupSettingSaveOp_0", "scmc-im-cal"));
            }
            String grouptype = dataEntity.getString("grouptype");
            if ("A".equals(grouptype)) {
                // Formids and row counts are taken from this setting alone.
                Set<String> formids = getAllFormid(new DynamicObject[] {dataEntity});
                // The derived maps must be built in this order: metadata per form, then the entry
                // key per form, then select expressions keyed "formid#calfield".
                Map<String, MainEntityType> entityTypeMap = getMainEntityTypeMap(formids);
                Map<String, String> formid2EntryKeyMap = getFormid2EntryKeyMap(entityTypeMap);
                Map<String, String> selectMap = getSelectMap(formids, entityTypeMap, formid2EntryKeyMap);
                setRelField(dataEntity, entityTypeMap, formid2EntryKeyMap, selectMap);
            } else {
                setSrcTarType(dataEntity);
            }
        }
    }

    private Map<String, MainEntityType> getMainEntityTypeMap(Set<String> formids) {
        // One metadata lookup per distinct form id; the capacity is only a sizing hint.
        Map<String, MainEntityType> map = new HashMap<>(4);
        for (String formid : formids) {
            map.put(formid, EntityMetadataCache.getDataEntityType(formid));
        }
        return map;
    }

    private Map<String, String> getFormid2EntryKeyMap(Map<String, MainEntityType> entityTypeMap) {
        Map<String, String> map = new HashMap<>(16);
        for (Entry<String, MainEntityType> mapEntry : entityTypeMap.entrySet()) {
            String formid = mapEntry.getKey();
            MainEntityType bizEntityType = mapEntry.getValue();
            // The entry holding the material field is preferred, provided it is a plain entry
            // rather than a link entry or a sub-entry.
            IDataEntityProperty materialPro = bizEntityType.findProperty("material");
            if (materialPro != null && materialPro.getParent() instanceof EntryType
                    && !(materialPro.getParent() instanceof LinkEntryType)
                    && !(materialPro.getParent() instanceof SubEntryType)) {
                IDataEntityType parent = materialPro.getParent();
                map.put(formid, parent.getName());
                continue;
            }
            // Fallback: the first plain entry in the order getAllEntities yields. A form with no
            // plain entry gets no mapping.
            for (Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
                EntityType entityType = entryItem.getValue();
                if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType) && !(entityType instanceof SubEntryType)) {
                    map.put(formid, entityType.getName());
                    break;
                }
            }
        }
        return map;
    }

    private Map<String, String> getSelectMap(Set<String> formids, Map<String, MainEntityType> entityTypeMap, Map<String, String> formid2EntryKeyMap) {
        // Only enabled rules whose source bill is one of this setting's forms and whose
        // calculation field is in CALFIELDS are read.
        QFilter filter = new QFilter("sourcebill", "in", formids);
        filter.and("enable", "=", "1");
        filter.and("fieldmap.calfield", "in", CALFIELDS);
        Map<String, Set<String>> sourceFieldMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> sourceFieldTypeMap = new HashMap<>(16);
        // Try-with-resources closes the DataSet even when a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "sourcebill,fieldmap.calfield,fieldmap.sourcefield", filter.toArray(), "calbill")) {
            for (Row row : ds) {
                String sourcebill = row.getString("sourcebill");
                if (StringUtils.isEmpty(sourcebill)) {
                    continue;
                }
                String calfield = row.getString("fieldmap.calfield");
                String sourcefield = row.getString("fieldmap.sourcefield");
                MainEntityType mainEntityType = entityTypeMap.get(sourcebill);
                // Only the segment before the first dot locates the property, so "material.number"
                // is typed by "material".
                IDataEntityProperty property = mainEntityType.findProperty(sourcefield.split("\\.")[0]);
                if (property == null) {
                    continue;
                }
                IDataEntityType parentType = property.getParent();
                String entryKey = formid2EntryKeyMap.get(sourcebill);
                // Source fields living in a sub-entry are dropped from the select expressions.
                if (parentType instanceof SubEntryType) {
                    continue;
                }
                if (parentType instanceof EntryType) {
                    // An entry field is prefixed with the form's chosen entry key, not with its
                    // own entry's name. For example, "qty" becomes "billentry.qty" when the chosen
                    // key is "billentry".
                    sourcefield = entryKey + "." + sourcefield;
                }
                String key = sourcebill + "#" + calfield;
                // The LinkedHashSet keeps query order and merges rules that map the same source
                // field, so repeats still yield one expression.
                Set<String> sourceFullFields = sourceFieldMap.computeIfAbsent(key, k -> new LinkedHashSet<>(16));
                sourceFullFields.add(sourcefield);
                // The type kept for a key is that of the last row seen, and it decides the CASE
                // template below.
                sourceFieldTypeMap.put(key, property);
            }
        }
        Map<String, String> resultMap = new HashMap<>(8);
        for (Entry<String, Set<String>> mapEntry : sourceFieldMap.entrySet()) {
            String key = mapEntry.getKey();
            Set<String> sourceFullFields = mapEntry.getValue();
            String[] sourceFullFieldArr = sourceFullFields.toArray(new String[0]);
            // A single source field is used as-is.
            if (sourceFullFields.size() == 1) {
                resultMap.put(key, sourceFullFieldArr[0]);
                continue;
            }
            // With two or more sources, only the first two are combined. A text pair "a","b" gives
            // " case when a is not null and a <> '' and a <> ' ' then a else b end ".
            IDataEntityProperty type = sourceFieldTypeMap.get(key);
            if (type instanceof TextProp) {
                String select = String.format(TEXT_CASEWHEN, sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[1]);
                resultMap.put(key, select);
                continue;
            }
            if (type instanceof BasedataProp) {
                String select = String.format(BASEDATA_CASEWHEN, sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[1]);
                resultMap.put(key, select);
                continue;
            }
            String select = String.format(OTHER_CASEWHEN, sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[1]);
            resultMap.put(key, select);
        }
        return resultMap;
    }

    /**
     * Counts source and target rows over the entities passed in (one setting per call). Rows with
     * no form are not counted and skip the filter check.
     */
    private Set<String> getAllFormid(DynamicObject[] dataEntities) {
        Set<String> formids = new HashSet<>(16);
        int srcSize = 0;
        int destSiz = 0;
        // Collects distinct form ids and counts row types in one pass. Filter validation runs
        // inside the pass, so a bad filter fails before the count checks.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
            for (int i = 0; i < groupbillEntry.size(); i++) {
                DynamicObject groupbill = groupbillEntry.get(i);
                DynamicObject formid = groupbill.getDynamicObject("formid");
                if (formid != null) {
                    formids.add(formid.getString("id"));
                    String type = groupbill.getString("type");
                    // Type "0" counts as source and "1" as target; any other value is in neither
                    // count.
                    if (SRC_TYPE.equals(type)) {
                        srcSize++;
                    } else if (DEST_TYPE.equals(type)) {
                        destSiz++;
                    }
                    String filterjson_tag = groupbill.getString("filterjson_tag");
                    isEmptyValidate(formid, filterjson_tag);
                }
            }
        }
        // The count checks run only after every row is scanned. Two sources fail here even if
        // there are no targets.
        if (srcSize > 1) {
            throw new KDBizException(ResManager.loadKDString("源单不允许有多行，请检查", "BizGroupSettingSaveOp_1", "scmc-im-cal"));
        }
        if (srcSize == 0 || destSiz == 0) {
            throw new KDBizException(ResManager.loadKDString("必须有源单和目标单", "BizGroupSettingSaveOp_2", "scmc-im-cal"));
        }
        return formids;
    }

    private void isEmptyValidate(DynamicObject formid, String filterjson_tag) {
        // Passes only when the JSON is non-empty, deserializes into a FilterCondition and builds a
        // non-null QFilter for the row's form. Empty text falls straight through to the exception.
        if (!StringUtils.isEmpty(filterjson_tag)) {
            // The form's primary key is the entity number, which is why it can look up metadata
            // directly.
            String entity = (String) formid.getPkValue();
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterjson_tag, FilterCondition.class);
            MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();
            if (qFilter != null) {
                return;
            }
        }
        String msg = ResManager.loadKDString("过滤条件不能为空，请检查", "BizGroupSettingSaveOp_6", "scmc-im-cal");
        throw new KDBizException(msg);
    }

    private void setSrcTarType(DynamicObject dataEntity) {
        DynamicObjectCollection groupBillEntrys = dataEntity.getDynamicObjectCollection("groupbillentry");
        Set<String> formids = new HashSet<>(16);
        for (DynamicObject groupBillEntry : groupBillEntrys) {
            // Every row gets type "2", which matches neither SRC_TYPE nor DEST_TYPE.
            groupBillEntry.set("type", "2");
            // Set.add returns false on a repeat, so the second row with the same form id raises
            // the error, formatted with that form's name.
            if (!formids.add(groupBillEntry.getString("formid.id"))) {
                String msg = ResManager.loadKDString("%s业务对象重复，请检查", "BizGroupSettingSaveOp_5", "scmc-im-cal");
                msg = String.format(msg, groupBillEntry.getString("formid.name"));
                throw new KDBizException(msg);
            }
        }

    }

    /**
     * Works in two passes over the group bill rows. The first marks each relation row that
     * involves a text field on any form. The second builds each form's relation, select and
     * converted-field lists.
     */
    private void setRelField(DynamicObject dataEntity, Map<String, MainEntityType> entityTypeMap, Map<String, String> formid2EntryKeyMap, Map<String, String> selectMap) {
        DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
        DynamicObjectCollection relationEntry = dataEntity.getDynamicObjectCollection(KEY_RELATIONENTRY);
        int size = relationEntry.size();
        if (size == 0) {
            throw new KDBizException(ResManager.loadKDString("请维护关联关系", "BizGroupSettingSaveOp_3", "scmc-im-cal"));
        }
        // One flag per relation row, all false until a text field is found.
        List<Boolean> containTextList = new ArrayList<>(8);
        for (int i = 0; i < size; i++) {
            containTextList.add(Boolean.FALSE);
        }
        for (int i = 0; i < groupbillEntry.size(); i++) {
            DynamicObject groupbill = groupbillEntry.get(i);
            String formid = groupbill.getString("formid.id");
            // A row without a form is skipped, but the index still advances, so relation column
            // fieldkey<i> stays tied to row position i.
            if (StringUtils.isEmpty(formid)) {
                continue;
            }

            MainEntityType entityType = entityTypeMap.get(formid);
            for (int j = 0; j < size; j++) {
                // Every relation row must fill the column of every form row; one blank cell
                // rejects the save.
                String fieldkey = relationEntry.get(j).getString("fieldkey" + i);
                if (StringUtils.isEmpty(fieldkey)) {
                    throw new KDBizException(ResManager.loadKDString("请配置关联关系字段，或者删掉空白的关联关系行", "BizGroupSettingSaveOp_4", "scmc-im-cal"));
                }
                boolean isStrType = entityType.findProperty(fieldkey) instanceof TextProp;
                // Flags are ORed across forms. If relation row 0 links a text field on the source
                // with a long field on the target, flag 0 becomes true.
                containTextList.set(j, containTextList.get(j) || isStrType);
            }
        }
        for (int i = 0; i < groupbillEntry.size(); i++) {
            DynamicObject groupbill = groupbillEntry.get(i);
            String formid = groupbill.getString("formid.id");
            if (StringUtils.isEmpty(formid)) {
                continue;
            }
            // The fixed src_/dest_ aliases come first in selfield, followed by the relation fields
            // in relation-row order.
            String selectField = getSelectFields(groupbill, formid2EntryKeyMap, selectMap);
            MainEntityType entityType = entityTypeMap.get(formid);
            String entryKey = formid2EntryKeyMap.get(formid);
            List<String> relfields = new ArrayList<>(16);
            List<String> selectFields = new ArrayList<>(8);
            List<String> text2LongFields = new ArrayList<>(8);
            selectFields.add(selectField);
            for (int j = 0; j < size; j++) {
                DynamicObject relationRow = relationEntry.get(j);
                String fieldkey = relationRow.getString("fieldkey" + i);
                if (StringUtils.isNotEmpty(fieldkey)) {
                    String fullFieldKey = getFullField(entryKey, fieldkey, entityType);
                    relfields.add(fullFieldKey);
                    // When a relation row involves text somewhere, this form's BigInt or Long
                    // field is converted. For example, "entry.f" is selected as "TOCHAR(entry.f)
                    // as entry.f" and is also listed in text2long, so both sides compare as text.
                    if (containTextList.get(j) && (entityType.findProperty(fieldkey) instanceof BigIntProp
                            || entityType.findProperty(fieldkey) instanceof LongProp)) {
                        selectFields.add(String.format(TO_CHAR_FMT, fullFieldKey, fullFieldKey));
                        text2LongFields.add(fullFieldKey);
                    } else {
                        selectFields.add(fullFieldKey);
                    }
                }
            }
            // The comma-joined lists are stored on the row itself and saved with this operation.
            groupbill.set("relfield", String.join(",", relfields));
            groupbill.set("selfield", String.join(",", selectFields));
            groupbill.set("text2long", String.join(",", text2LongFields));
        }
    }

    private String getSelectFields(DynamicObject groupbill, Map<String, String> formid2EntryKeyMap, Map<String, String> selectMap) {
        String formid = groupbill.getString("formid.id");
        String entryKey = formid2EntryKeyMap.get(formid);
        String type = groupbill.getString("type");
        String prefix = "src_";
        // Any type other than "1" gets the src_ prefix.
        if (DEST_TYPE.equals(type)) {
            prefix = "dest_";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("id as ").append(prefix).append("bizbillid,");
        builder.append(entryKey).append(".id as ").append(prefix).append("bizentryid,");
        // Each calculated column comes from selectMap under "formid#calfield", so its expression
        // is either a single field or a CASE built in getSelectMap.
        builder.append(selectMap.get(formid + "#billno")).append(" as ").append(prefix).append("billno,");
        builder.append(selectMap.get(formid + "#bookdate")).append(" as ").append(prefix).append("bookdate,");
        builder.append(selectMap.get(formid + "#bizdate")).append(" as ").append(prefix).append("bizdate,");
        builder.append(selectMap.get(formid + "#material")).append(" as ").append(prefix).append("material,");
        builder.append(selectMap.get(formid + "#owner")).append(" as ").append(prefix).append("owner,");
        builder.append(selectMap.get(formid + "#baseqty")).append(" as ").append(prefix).append("baseqty,");
        // The form id is emitted as a quoted literal, so every result row carries its own form.
        builder.append("'").append(formid).append("'").append(" as ").append(prefix).append("formid,");
        // Only im_transinbill reads billentry.isovertrans as the last-entry flag; every other form
        // selects the constant '0'.
        if ("im_transinbill".equals(formid)) {
            builder.append("billentry.isovertrans").append(" as ").append(prefix).append("islastentry");
        } else {
            builder.append("'0' as ").append(prefix).append("islastentry");
        }
        return builder.toString();
    }

    private String getFullField(String entryKey, String fieldkey, MainEntityType mainEntityType) {
        // The path prefix is decided by the parent of the first dot segment. A sub-entry gets
        // entryKey.subentry.fieldkey, an entry gets its own entry name (not entryKey), and a
        // header field stays unprefixed.
        IDataEntityProperty bizEntity = mainEntityType.findProperty(fieldkey.split("\\.")[0]);
        IDataEntityType parentyCalEntity = bizEntity.getParent();
        StringBuilder fullField = new StringBuilder();
        if (parentyCalEntity instanceof SubEntryType) {
            fullField.append(entryKey).append(".").append(parentyCalEntity.getName()).append(".").append(fieldkey);
        } else if (parentyCalEntity instanceof EntryType) {
            fullField.append(parentyCalEntity.getName()).append(".").append(fieldkey);
        } else {
            fullField.append(fieldkey);
        }
        return fullField.toString();
    }

    /**
     * Group type whose settings receive full source/target validation and generated relation and
     * select fields.
     */
    public static final String MULBILL_TYPE = "A";

    /**
     * Row type strings: "0" marks the single source row, "1" the target rows.
     */
    public static final String SRC_TYPE = "0";

    public static final String DEST_TYPE = "1";

    /**
     * Key of the group bill entry, whose row positions also index the fieldkey columns of the
     * relation entry.
     */
    public static final String KEY_GROUPBILLENTRY = "groupbillentry";

    public static final String KEY_RELATIONENTRY = "relationentry";

}
