/*
 * Stand-in for the host platform's ORM input of the algorithm engine: a query of an entity
 * (select fields and filters) that Algo.createDataSet turns into rows of the store.
 */
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {

    private final String algoKey;

    private final String entityName;

    private final String selectFields;

    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
