/*
 * Stand-in for the host platform's base-data property: a property that refers to another entity's
 * objects. Its core filter (the limits the field's metadata sets on the objects it may refer to)
 * is a saved filter condition; the data file sets none, so the filter it builds is empty (null).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name) {
        super(name);
    }

    /** The field's core filter on the objects it may refer to, built. */
    public FilterBuilder buildCoreFilter(IDataModel model) {
        FilterBuilder builder = new FilterBuilder(null, new FilterCondition());
        builder.buildFilter();
        return builder;
    }
}
