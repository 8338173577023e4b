/*
 * Carries the options for building a field tree over a bill's main entity. It records which entity
 * is the root, which entry entities are selected, and a property or a Java class type that fields
 * must match. It also holds flags for physical-only fields, primary keys, display text, base-data
 * root nodes, and decimal and date fields. Callers fill it through a constructor and setters and
 * read it back through getters; the class builds nothing itself.
 */
package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter
{

    private MainEntityType mainType = null;              // 主实体类型
    /**
     * Never null: the constructors copy the caller's set into it instead of keeping that
     * reference, but getSelectedEntity returns this live set, so changes made through the getter
     * affect the parameter.
     */
    private HashSet<String> selectedEntity = new HashSet<String>();         // 已选中的分录实体
    private IDataEntityProperty matchedProperty = null;  // 匹配的字段属性
    private Class<?> matchedClassType = null;            // 匹配的字段类型
    private boolean onlyPhysicsField = true;             // 指定仅包含物理字段？
    private boolean dynamicText = false;                 // 是否显示内容
    private boolean includePKField = false;              // 指定是否包含主键字段？
    /**
     * Starts empty; addShowFields appends without removing duplicates, and getShowFields returns
     * this live list.
     */
    private ArrayList<String> onlyShowFields = new ArrayList<String>();       // 指定仅显示的字段
    private boolean baseDataOnlyShowRootNode = false;
    private boolean includeDecimalAndDate = true;

    public boolean isIncludeDecimalAndDate() {
		return includeDecimalAndDate;
	}

	public void setIncludeDecimalAndDate(boolean includeDecimalAndDate) {
		this.includeDecimalAndDate = includeDecimalAndDate;
	}

	public boolean isBaseDataOnlyShowRootNode()
    {
        return baseDataOnlyShowRootNode;
    }
    
    public void setBaseDataOnlyShowRootNode( boolean baseDataOnlyShowRootNode )
    {
        this.baseDataOnlyShowRootNode=baseDataOnlyShowRootNode;
    }
    
    /**
     * With this form the selection stays empty and both matchedProperty and matchedClassType stay
     * null.
     */
    public BillTreeBuildParameter( MainEntityType mainType )
    {
        this.mainType = mainType;
    }

    /**
     * A null selectedEntity leaves the set empty; matchedClassType stays null in this form.
     */
    public BillTreeBuildParameter( MainEntityType mainType, HashSet<String> selectedEntity, IDataEntityProperty matchedProperty )
    {
        this.mainType = mainType;
        if ( selectedEntity != null )
        {
            this.selectedEntity.addAll( selectedEntity );
        }
        this.matchedProperty = matchedProperty;
    }

    /**
     * Counterpart of the previous constructor that sets a class type instead of a property,
     * leaving matchedProperty null.
     */
    public BillTreeBuildParameter( MainEntityType mainType, HashSet<String> selectedEntity, Class<?> matchedClassType )
    {
        this.mainType = mainType;
        if ( selectedEntity != null )
        {
            this.selectedEntity.addAll( selectedEntity );
        }
        this.matchedClassType = matchedClassType;
    }

    public MainEntityType getMainType()
    {
        return mainType;
    }

    /**
     * <p>设置主实体</p>
     *
     * @param mainType
     */
    public void setMainType( MainEntityType mainType )
    {
        this.mainType = mainType;
    }

    public HashSet<String> getSelectedEntity()
    {
        return selectedEntity;
    }

    public IDataEntityProperty getMatchedProperty()
    {
        return matchedProperty;
    }

    public void setMatchedProperty( IDataEntityProperty matchedProperty )
    {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType()
    {
        return matchedClassType;
    }

    public void setMatchedClassType( Class<?> matchedClassType )
    {
        this.matchedClassType = matchedClassType;
    }

    public boolean isOnlyPhysicsField()
    {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField( boolean onlyPhysicsField )
    {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isDynamicText()
    {
        return dynamicText;
    }

    public void setDynamicText( boolean dynamicText )
    {
        this.dynamicText = dynamicText;
    }

    public boolean isIncludePKField()
    {
        return includePKField;
    }

    public void setIncludePKField( boolean includePKField )
    {
        this.includePKField = includePKField;
    }

    /**
     * <p>添加显示字段。</p>
     *
     * @param list
     */
    public void addShowFields( List list )
    {
        // The raw List lets elements of any type in, and a null list throws NullPointerException
        // from addAll.
        onlyShowFields.addAll( list );
    }

    public List getShowFields()
    {
        return onlyShowFields;
    }

}
