/*
 * Stand-in for the supply-chain base application's strategy that offers the fields of the same
 * kind as a given one: references to the same entity, or plain values for a plain value.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TypeSelectStategy extends DefaultSelectStrategy {

    private final String baseEntityId;

    public TypeSelectStategy(IDataEntityProperty property) {
        this.baseEntityId = property instanceof DynamicProperty ? ((DynamicProperty) property).getBaseEntityId() : null;
    }

    @Override
    public boolean acceptField(String entryKey, DynamicProperty field) {
        return Objects.equals(baseEntityId, field.getBaseEntityId());
    }
}
