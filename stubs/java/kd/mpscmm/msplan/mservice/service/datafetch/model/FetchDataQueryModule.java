/*
 * Stand-in for the planning app's FetchDataQueryModule: the query of one data source model (the
 * main entity, the select list of its source fields and the filters) together with the model's
 * field map (model field such as "entryentity.material" -> source field path) and its fixed
 * values (model field -> value).
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private final String mt;

    private final String oql;

    private final QFilter[] qFilters;

    private final Map<String, String> fieldMap;

    private final Map<String, Object> constValues;

    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, Map<String, String> fieldMap,
            Map<String, Object> constValues) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.fieldMap = fieldMap;
        this.constValues = constValues;
    }

    /** The main entity the data source reads. */
    public String getMt() {
        return mt;
    }

    /** The select list: the source fields, comma-separated. */
    public String getOql() {
        return oql;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    /** Model field -> source field, in the model's order. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    /** Model field -> the fixed value every row has. */
    public Map<String, Object> getConstValues() {
        return constValues;
    }
}
