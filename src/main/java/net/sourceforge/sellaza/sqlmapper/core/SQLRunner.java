/*
 * Holds one JDBC connection taken from a DataSource and runs parameterized queries and updates on
 * it, tracking whether a manual transaction is open and whether it has failed. Callers open the
 * connection, optionally begin a transaction, run selects or updates, end the transaction, then
 * close. Scalar selects read column 1 of each row and cast it to the requested class, while mapper
 * selects hand the result set to a ResultMapper subclass that walks the rows itself. A query or
 * update error inside a transaction rolls back at once and marks the transaction failed, so
 * endTransaction rolls back instead of committing.
 */
package net.sourceforge.sellaza.sqlmapper.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.sourceforge.sellaza.sqlmapper.exception.QueryResultException;
import net.sourceforge.sellaza.sqlmapper.exception.SQLMapperException;

public class SQLRunner {

    private final DataSource dataSource;

    private Connection connection;

    /**
     * transactionActive is set by beginTransaction and cleared by endTransaction;
     * transactionFailed decides between commit and rollback there.
     */
    private boolean transactionActive, transactionFailed;

    public SQLRunner(DataSource dataSource) {
        this.dataSource = dataSource;
        transactionActive = false;
        transactionFailed = false;
    }

    public <E> E selectOne(String query, Class<E> resultClass,
            Object... parameters) throws SQLMapperException {
        List<E> results = select(query, resultClass, true, parameters);
        // Null comes back both when no row matched and when the one row held SQL NULL, since
        // rs.getObject(1) yields null for it.
        return results.isEmpty() ? null : results.get(0);
    }

    public <E> E selectOne(String query, SingleResultMapper<E> mapper,
            Object... parameters) throws SQLMapperException {
        // The mapper returns null for zero mapped entities and throws QueryResultException for
        // more than one, which select wraps in SQLMapperException.
        return (E) select(query, mapper, parameters);
    }

    public <E> List<E> selectMany(String query, Class<E> resultClass,
            Object... parameters) throws SQLMapperException {
        return select(query, resultClass, false, parameters);
    }

    public <E> List<E> selectMany(String query, MultipleResultsMapper<E> mapper,
            Object... parameters) throws SQLMapperException {
        return (List<E>) select(query, mapper, parameters);
    }

    public void update(String update, Object... parameters) throws SQLMapperException {
        PreparedStatement ps = null;
        try {
            failIfConnectionIsClosed();
            // Each call prepares a new statement that the finally block closes; the connection
            // itself stays open.
            ps = connection.prepareStatement(update);
            setQueryParameters(ps, parameters);
            ps.executeUpdate();
        } catch (SQLException ex) {
            // Inside a transaction the rollback happens before the error is wrapped, so earlier
            // statements are undone immediately.
            rollbackIfTransactionIsActive();
            throw new SQLMapperException("Error running update " +
                    "(" + update + ")", ex);
        } finally {
            close(ps);
        }
    }

    public void beginTransaction(TransactionLevel level) throws SQLMapperException {
        try {
            failIfConnectionIsClosed();
            failIfTransactionIsActive();
            connection.setTransactionIsolation(level.getLevel());
            // With auto-commit off, later statements stay uncommitted until endTransaction.
            connection.setAutoCommit(false);
            transactionActive = true;
            transactionFailed = false;
        } catch (SQLException ex) {
            // A second beginTransaction while one is active also lands here, marking the running
            // transaction failed so endTransaction rolls it back.
            transactionFailed = true;
            throw new SQLMapperException("Error beginning transaction", ex);
        }
    }

    public void endTransaction() throws SQLMapperException {
        try {
            failIfTransactionIsNotActive();
            // Cleared before commit or rollback, so even if those throw, a new transaction can be
            // begun.
            transactionActive = false;
            if(! transactionFailed) {
                connection.commit();
            } else {
                connection.rollback();
            }
            // Auto-commit is restored whether or not the transaction committed; a failed one is
            // rolled back first, because restoring auto-commit commits whatever is pending.
            connection.setAutoCommit(true);
        } catch(SQLException ex) {
            throw new SQLMapperException("Error ending transaction", ex);
        }
    }

    public void openConnection() throws SQLMapperException {
        try {
            // Only an open connection is refused; a closed one is replaced, so the runner can
            // reconnect after closeConnection.
            failIfConnectionIsOpened();
            connection = dataSource.getConnection();
        } catch(SQLException ex) {
            throw new SQLMapperException("Error openning connection to database", ex);
        }
    }

    public void closeConnection() throws SQLMapperException {
        try {
            failIfConnectionIsClosed();
            connection.close();
        } catch(SQLException ex) {
            throw new SQLMapperException("Error closing connection to database", ex);
        }
    }

    private <E> List<E> select(String query, Class<E> resultClass, boolean singleResult,
            Object... parameters) throws SQLMapperException {
        List<E> results = new ArrayList<E>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            failIfConnectionIsClosed();
            ps = connection.prepareStatement(query);
            setQueryParameters(ps, parameters);
            rs = ps.executeQuery();
            // Scalar selects accept exactly one column; a two-column query fails here even when it
            // returns no rows.
            if(rs.getMetaData().getColumnCount() > 1) {
                throw new QueryResultException("Query returned more than one column");
            }
            while(rs.next()) {
                // For selectOne the second row throws, so at most two rows are read to detect
                // extra results.
                if(singleResult && ! results.isEmpty()) {
                    throw new QueryResultException("Query returned more than one result");
                }
                // resultClass.cast throws ClassCastException, which is outside the caught types,
                // when the driver returns another type, e.g. a BigDecimal requested as Integer.
                results.add(resultClass.cast(rs.getObject(1)));
            }
        } catch(SQLException | QueryResultException ex) {
            rollbackIfTransactionIsActive();
            throw new SQLMapperException("Error running query " +
                    "(" + query + ")", ex);
        } finally {
            // The result set is closed before the statement that produced it.
            close(rs);
            close(ps);
        }
        return results;
    }

    private <E> Object select(String query, ResultMapper<E> mapper,
            Object... parameters) throws SQLMapperException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            failIfConnectionIsClosed();
            ps = connection.prepareStatement(query);
            setQueryParameters(ps, parameters);
            rs = ps.executeQuery();
            // The mapper must receive the result set before getQueryResult iterates it; the
            // finally block closes it afterwards, so a mapper cannot keep using it.
            mapper.setResultSet(rs);
            return mapper.getQueryResult();
        } catch (SQLException | QueryResultException ex) {
            rollbackIfTransactionIsActive();
            throw new SQLMapperException("Error running query " +
                    "(" + query + ")", ex);
        } finally {
            close(rs);
            close(ps);
        }
    }

    private void failIfTransactionIsActive() throws SQLException {
        if(transactionActive) {
            throw new SQLException("Transaction is already active");
        }
    }

    private void failIfTransactionIsNotActive() throws SQLException {
        if(! transactionActive) {
            throw new SQLException("Transaction is not active");
        }
    }

    private void rollbackIfTransactionIsActive() {
        if(transactionActive) {
            transactionFailed = true;
            try {
                connection.rollback();
            } catch (SQLException ex) {
                // A rollback error is thrown in place of the query's own error; since this method
                // declares nothing, SQLMapperException is unchecked.
                throw new SQLMapperException("Error rollbacking transaction", ex);
            }
        }
    }

    private void failIfConnectionIsClosed() throws SQLException {
        if(connection == null || connection.isClosed()) {
            throw new SQLException("Connection is closed");
        }
    }

    private void failIfConnectionIsOpened() throws SQLException {
        if(connection != null && ! connection.isClosed()) {
            throw new SQLException("Connection is already opened");
        }
    }

    private void setQueryParameters(PreparedStatement ps,
            Object... parameters) throws SQLException {
        // JDBC parameter indexes start at 1, so parameters[0] binds the first placeholder.
        for(int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
    }

    private void close(Statement s) throws SQLMapperException {
        try {
            if (s != null && ! s.isClosed()) {
                s.close();
            }
        } catch (SQLException ex) {
            throw new SQLMapperException("Error closing statement", ex);
        }
    }

    private void close(ResultSet rs) throws SQLMapperException {
        try {
            if (rs != null && ! rs.isClosed()) {
                rs.close();
            }
        } catch (SQLException ex) {
            throw new SQLMapperException("Error closing result set", ex);
        }
    }
}
