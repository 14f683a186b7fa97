package net.sourceforge.sellaza.sqlmapper.core;

import java.sql.Connection;

/**
 * Isolation levels a transaction can run at, each holding its JDBC
 * <code>Connection.TRANSACTION_*</code> value.
 */
public enum TransactionLevel {

    READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
    READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
    REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
    SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

    private final int level;

    private TransactionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
