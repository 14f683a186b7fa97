package net.sourceforge.sellaza.sqlmapper.core;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import net.sourceforge.sellaza.sqlmapper.exception.QueryResultException;

/**
 * SQLRunner attaches the result set before calling getQueryResult; the typed getters all read the
 * current row of that result set.
 */
abstract class ResultMapper<T> {

    private ResultSet resultSet;

    abstract T getQueryResult() throws SQLException, QueryResultException;

    /**
     * Same rule as mergeWithResults but for any list, such as a child collection: returns the
     * equal element already present, otherwise appends. Callers should keep the returned instance.
     */
    protected final <E> E merge(E entity, List<E> entities) {
        int entityIndex = entities.indexOf(entity);
        if (entityIndex > -1) {
            return entities.get(entityIndex);
        } else {
            entities.add(entity);
            return entity;
        }
    }

    protected final ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Package-private so that only the runner in this package can attach the result set.
     */
    void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Check, whether field from database is null.
     *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return  <code>true</code> if object is of type <code>null</code>
	 *
     * @throws SQLException
     */
    protected final boolean isNull(String column) throws SQLException {
        // Uses getObject rather than wasNull, so it can be asked before any value of the column is
        // read.
        return getObject(column) == null;
    }

    /**
     * Check, whether field from database is not null.
     *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return  <code>true</code> if object is not <code>null</code>
	 *
     * @throws SQLException
     */
    protected final boolean isNotNull(String column) throws SQLException {
        return !isNull(column);
    }

	/**
	 * Get field from database. Returns <code>null</code> if column returned empty field.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>Integer</code> field from db.
	 * @throws SQLException
	 */
	protected final Integer getInteger(String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so the column is first checked through getObject and null
        // is returned instead. A NULL column gives null, not 0. The same check is used for Double,
        // Boolean and Long.
        return getObject(column) == null ? null : resultSet.getInt(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>String</code> field from db.
	 * @throws SQLException
	 */
	protected final String getString(String column) throws SQLException {
		// getString, getDate, getBigDecimal and getTimestamp already return null for SQL NULL, so
		// they need no check.
		return resultSet.getString(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - dynamic field from db.
	 * @throws SQLException
	 */
	protected final Object getObject(String column) throws SQLException {
		return resultSet.getObject(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>Date</code> field from db.
	 * @throws SQLException
	 */
	protected final Date getDate(String column) throws SQLException {
		// The value is a java.sql.Date returned as its superclass java.util.Date.
		return resultSet.getDate(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>double</code> field from db.
	 * @throws SQLException
	 */
	protected final Double getDouble(String column) throws SQLException {
        return getObject(column) == null ? null : resultSet.getDouble(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>boolean</code> field from db.
	 * @throws SQLException
	 */
	protected final Boolean getBoolean(String column) throws SQLException {
        return getObject(column) == null ? null : resultSet.getBoolean(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>BigDecimal</code> field from db.
	 * @throws SQLException
	 */
	protected final BigDecimal getBigDecimal(String column) throws SQLException {
		return resultSet.getBigDecimal(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>long</code> field from db.
	 * @throws SQLException
	 */
	protected final Long getLong(String column) throws SQLException {
        return getObject(column) == null ? null : resultSet.getLong(column);
	}

	/**
	 * Get field from database.
	 *
	 * @param column
	 *            - the <code>String</code> with name of the column in resultset.
	 * @return - the <code>Timestamp</code> field from db.
	 * @throws SQLException
	 */
	protected final Timestamp getTimestamp(String column) throws SQLException {
		return resultSet.getTimestamp(column);
	}
}
