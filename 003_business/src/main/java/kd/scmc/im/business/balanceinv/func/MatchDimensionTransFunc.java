/*
 * Computes a matching-dimension fingerprint for each row and stores it in the column named by
 * targetKey. The values of matchFields are joined into one "$"-terminated string, hashed with
 * SHA-512 and Base64-encoded. Rows with equal dimension values therefore get equal keys of the
 * same fixed length, whatever the number of fields.
 */
package kd.scmc.im.business.balanceinv.func;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对数据源的每行数据，便利匹配维度字段，计算出维度字段值,存入指定字段中
 */
public class MatchDimensionTransFunc extends MapFunction {

    private RowMeta rowMeta;

    private List<String> matchFields;

    /**
     * Output column. It must be a field of rowMeta, which is returned unchanged as the result
     * meta.
     */
    private String targetKey;

    public MatchDimensionTransFunc(RowMeta rowMeta, List<String> matchFields, String targetKey) {
        this.rowMeta = rowMeta;
        this.matchFields = matchFields;
        this.targetKey = targetKey;
    }

    @Override
    public Object[] map(Row row) {

        String dimensionValue = getDimensionValue(row);

        // 取得所有数值到一个Object[]中
        Object[] data = RowUtil.toArray(row);
        //获取到需要存入的字段所在的索引
        int flexMetricIndex = rowMeta.getFieldIndex(targetKey);
        data[flexMetricIndex] = dimensionValue;

        return data;
    }

    /**
     * 遍历生成匹配维度字段值
     */
    private String getDimensionValue(Row row) {
        StringBuilder filedSb = new StringBuilder();
        Object fieldValue = null;
        // 遍历所需比较字段
        for (String matchField : matchFields) {
            fieldValue = row.get(matchField);
            // Reference fields contribute their id, so rows pointing at the same record match even
            // when they hold different object instances.
            if (row.get(matchField) instanceof DynamicObject) {
                fieldValue = ((DynamicObject) row.get(matchField)).get("id");
            }
            // 字段值为空时以"null"占位
            if (fieldValue == null) {
                // A missing value still fills its position, so the key keeps one segment per
                // field. For example, ids 5 and null give "5$null$".
                fieldValue = "null";
            }
            filedSb.append(fieldValue).append("$");
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            // map declares no checked exceptions, so a missing algorithm is rethrown unchecked and
            // aborts the mapping.
            throw new RuntimeException(e);
        }
        byte[] digest = md.digest(filedSb.toString().getBytes());

        // The 64-byte digest encodes to an 88-character string.
        return Base64.getEncoder().encodeToString(digest);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
