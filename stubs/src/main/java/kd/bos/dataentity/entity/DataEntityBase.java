/*
 * Stand-in for the host platform's base of data entities: what every data entity (DynamicObject)
 * answers, here its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
