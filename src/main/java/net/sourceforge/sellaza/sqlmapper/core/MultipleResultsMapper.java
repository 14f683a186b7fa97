package net.sourceforge.sellaza.sqlmapper.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for mapping multiple results from complex query
 * (several fields, complex objects, joins etc.).
 * <p>
 * Class extending this class must implement <code>mapRow()</code>
 * method responsible for mapping entity from resultset and provide
 * result class name for generic use by extending class.
 * <p>
 * In order to make mapper work method {@link SQLRunner#selectMany(String, MultipleResultsMapper, Object...)} must be used.
 * <p>
 * After {@link MultipleResultsMapper#mapRow()} method is implemented by class extending this class,
 * {@link MultipleResultsMapper#mergeWithResults(Object)} should be used inside method for returning value
 * from results (in most cases). Results can be accessed also by method {@link MultipleResultsMapper#getResults()}.
 * Merge method is used for preventing multiple instance of same entity being produced when parsing
 * query result. <code>Object.equals()</code> method should be implemented in entity to avoid
 * duplication.
 * <p>
 * The loop through resultset is done automatically, no need to implement it.
 */
public abstract class MultipleResultsMapper<T> extends ResultMapper<List<T>> {

    private List<T> results;

    @Override
    List<T> getQueryResult() throws SQLException {
        // A new list is made on every call, so a mapper reused for another query starts empty; the
        // list is null until the first query has run.
        results = new ArrayList<T>();
        // The cursor is moved here before each mapRow call, so mapRow reads the current row;
        // moving it again inside mapRow would skip rows.
        while (getResultSet().next()) {
            mapRow();
        }
        return results;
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
        // This is a linear scan using equals(), so each merge gets slower as results grow. Without
        // an overridden equals, every row adds a new entity.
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
