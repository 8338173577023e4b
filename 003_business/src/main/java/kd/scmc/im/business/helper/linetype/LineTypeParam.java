package kd.scmc.im.business.helper.linetype;

import kd.bos.orm.query.QFilter;

/**
 * 行类型参数: the line types a business type allows, as a filter on bd_linetype ids, and its
 * default line type.
 */
public class LineTypeParam {

    /**
     * Set whenever any line type is listed, since getOneLineTypeByBillType takes the first one
     * when none is marked default.
     */
    private final Long defaultLineType;

    /**
     * The one "id in" filter built by BillTypeMaterialHelper.
     */
    private final QFilter[] lineTypeQf;

    public LineTypeParam(Long defaultLineType, QFilter[] lineTypeQf) {
        this.defaultLineType = defaultLineType;
        this.lineTypeQf = lineTypeQf;
    }

    /** The default line type id, or null. */
    public Long getDeafaultLineType() {
        return defaultLineType;
    }

    /** The filter "id in (allowed line type ids)" first. */
    public QFilter[] getLineTypeQf() {
        return lineTypeQf;
    }
}
