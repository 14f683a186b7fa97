package net.sourceforge.sellaza.sqlmapper.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.sellaza.sqlmapper.exception.QueryResultException;

/**
 * This class is used for mapping single results (entities) from complex query
 * (object with many related objects, multiple starting entities producing many
 * results etc.).
 *
 */
public abstract class SingleResultMapper<T> extends ResultMapper<T> {

    private List<T> results;

    @Override
    T getQueryResult() throws SQLException, QueryResultException {
        // All rows are read before the count is checked, so mapRow can merge several rows into one
        // entity.
        results = new ArrayList<T>(1);
        while (getResultSet().next()) {
            mapRow();
        }
        if (results.isEmpty()) {
            return null;
        } else if (results.size() > 1) {
            // Only distinct entities count. Rows repeating the same entity are accepted when
            // mapRow uses mergeWithResults.
            throw new QueryResultException("Query returned more than one entity");
        } else {
            return results.get(0);
        }
    }

    /**
     * Invoke <code>Object.equals()</code> on entity against
     * entities stored in results ad returns found entity or adds
     * new entity to results. If new entity was added to results
     * mapped entity is returned.
     *
     * @param entity
     * @return
     *      mapped entity or found entity
     */
    protected final T mergeWithResults(T entity) {
        int entityIndex = results.indexOf(entity);
        if (entityIndex > -1) {
            return results.get(entityIndex);
        } else {
            results.add(entity);
            return entity;
        }
    }

    /**
     * Adds mapped entity to results
     *
     * @param entity
     *      mapped entity
     */
    protected final void addToResults(T entity) {
        // There is no equality check here, so adding two equal entities still raises the
        // more-than-one-entity error.
        results.add(entity);
    }

    /**
     * Returns the list of results, which is automatically
     * populated with mapped results.
     *
     * @return
     *      results
     */
    protected final List<T> getResults() {
        return results;
    }

	/**
	 * Get next row from result set and maps it into entity.
	 * 
	 * @throws SQLException
	 */
	protected abstract void mapRow() throws SQLException;
}
