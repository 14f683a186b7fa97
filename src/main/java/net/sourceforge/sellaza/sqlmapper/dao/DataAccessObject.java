package net.sourceforge.sellaza.sqlmapper.dao;

import javax.sql.DataSource;

import net.sourceforge.sellaza.sqlmapper.core.SQLRunner;
import net.sourceforge.sellaza.sqlmapper.core.TransactionLevel;
import net.sourceforge.sellaza.sqlmapper.exception.SQLMapperException;

/**
 * This abstract class is responsible for injecting data source and creating instance of {@link SQLRunner}
 * class.
 * <p>
 * It defines methods <code>connect()</code> and <code>disconnect()</code> for opening connection
 * to data source and closing connection to data source.
 * <p>
 * Method <code>connect()</code> must be invoked every time SQL mapper is used.
 * After work with SQL mapper method <code>disconnect()</code> must be invoked.
 * If those two methods are not invoked there can be exceptions thrown.
 */
public abstract class DataAccessObject {

    private final SQLRunner sqlRunner;

    /**
     * Each instance owns its own runner and therefore its own connection, so two instances never
     * share a transaction.
     */
    public DataAccessObject(DataSource dataSource) {
        sqlRunner = new SQLRunner(dataSource);
    }

    protected SQLRunner getSqlRunner() {
        return sqlRunner;
    }

    public void connect() throws SQLMapperException {
        sqlRunner.openConnection();
    }

    public void disconnect() throws SQLMapperException {
        sqlRunner.closeConnection();
    }

    public void beginTransaction() throws SQLMapperException {
        // Without a level, READ_COMMITTED is used.
        beginTransaction(TransactionLevel.READ_COMMITTED);
    }

    public void beginTransaction(TransactionLevel level) throws SQLMapperException {
        sqlRunner.beginTransaction(level);
    }

    public void endTransaction() throws SQLMapperException {
        sqlRunner.endTransaction();
    }

    public void openSession() throws SQLMapperException {
        openSession(TransactionLevel.READ_COMMITTED);
    }

    public void openSession(TransactionLevel level) throws SQLMapperException {
        // If beginTransaction fails, the connection stays open and must be closed with disconnect.
        connect();
        beginTransaction(level);
    }

    public void closeSession() throws SQLMapperException {
        // The connection is released even if endTransaction throws.
        try {
            endTransaction();
        } finally {
            disconnect();
        }
    }
}
