/*
 * Stand-in for the host platform's entity type interface: what code asks of a data entity's type
 * (its entity number). The stand-in's DynamicObjectType implements it.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
