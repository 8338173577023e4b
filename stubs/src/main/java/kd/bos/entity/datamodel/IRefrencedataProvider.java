/*
 * Stand-in for the host platform's reference-data provider: fills the references of loaded objects
 * (a push's target bills) with the stored objects.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objects, IDataEntityType type);
}
