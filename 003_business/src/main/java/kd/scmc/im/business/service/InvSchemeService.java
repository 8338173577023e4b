package kd.scmc.im.business.service;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 库存事务方案服务：分录的默认货主/保管者、字段可录入与 F7 过滤
 */
public interface InvSchemeService {

    /** The screen the service works on (its model holds the bill). */
    void setView(IFormView view);

    /** Default owner of the row for the owner type. */
    Object getDefalutOwner(String type, int rowIndex);

    /** Default keeper of the row for the keeper type. */
    Object getDefalutKeeper(String type, int rowIndex);

    /** Default out-owner of the row for the out-owner type. */
    Object getDefalutOutOwner(String type, int rowIndex);

    /** Default out-keeper of the row for the out-keeper type. */
    Object getDefalutOutKeeper(String type, int rowIndex);

    /**
     * Sets whether the owner can be entered on the row; the row is given by index on one form and
     * as a row entity on the other.
     */
    void setOwnerEnable(int rowIndex);

    void setOwnerEnable(RowDataEntity row);

    void setKeeperEnable(int rowIndex);

    void setKeeperEnable(RowDataEntity row);

    void setOutOwnerEnable(int rowIndex);

    void setOutOwnerEnable(RowDataEntity row);

    void setOutKeeperEnable(int rowIndex);

    void setOutKeeperEnable(RowDataEntity row);

    /**
     * Narrows the owner list of the row's F7 through the event before the list opens.
     */
    void setOwnerF7Select(BeforeF7SelectEvent e, int rowIndex);

    void setKeeperF7Select(BeforeF7SelectEvent e, int rowIndex);

    void setOutOwnerF7Select(BeforeF7SelectEvent e, int rowIndex);

    void setOutKeeperF7Select(BeforeF7SelectEvent e, int rowIndex);
}
