/*
 * Tests the DataAccessObject lifecycle and SQLRunner queries against a fresh in-memory H2 database
 * for each test. openDatabase creates the database, fills it with two authors and two books, and
 * leaves the dao connected; closeDatabase shuts it down. Results are checked through committedIds,
 * which reads over a separate connection, and failures through assertFails, which expects a
 * SQLMapperException with a cause. The rules covered are connect and disconnect order, single-row
 * versus multi-row selects, merging joined rows into entities, SQL NULL handling, and when a
 * transaction commits.
 */
package net.sourceforge.sellaza.sqlmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.sourceforge.sellaza.sqlmapper.core.MultipleResultsMapper;
import net.sourceforge.sellaza.sqlmapper.core.SQLRunner;
import net.sourceforge.sellaza.sqlmapper.core.SingleResultMapper;
import net.sourceforge.sellaza.sqlmapper.core.TransactionLevel;
import net.sourceforge.sellaza.sqlmapper.dao.DataAccessObject;
import net.sourceforge.sellaza.sqlmapper.exception.SQLMapperException;

public class DataAccessObjectTest {

    /**
     * Incremented for each test, so every test gets its own database name (test1, test2, ...),
     * even though DB_CLOSE_DELAY=-1 keeps earlier databases alive.
     */
    private static int databases;

    static class Dao extends DataAccessObject {
        Dao(DataSource dataSource) {
            super(dataSource);
        }

        SQLRunner sql() {
            return getSqlRunner();
        }
    }

    static class Author {
        final int id;
        final String name;
        final List<String> books = new ArrayList<String>();

        Author(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Equality by id alone makes Author objects built from different joined rows of one author
         * compare equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Author && ((Author) other).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * The LEFT JOIN still yields one row with a null title for an author without books; for ids 1
     * to 2 the rows are (1 Ann A1), (1 Ann A2) and (2 Bob null).
     */
    static final String AUTHORS = "SELECT a.id, a.name, b.title FROM author a"
            + " LEFT JOIN book b ON b.author_id = a.id WHERE a.id BETWEEN ? AND ? ORDER BY a.id, b.title";

    static class AuthorMapper extends SingleResultMapper<Author> {
        @Override
        protected void mapRow() throws SQLException {
            Author author = mergeWithResults(new Author(getInteger("id"), getString("name")));
            // The isNotNull check keeps Bob's null title out of his book list, so he ends with an
            // empty list rather than [null].
            if (isNotNull("title")) {
                merge(getString("title"), author.books);
            }
        }
    }

    static class AuthorsMapper extends MultipleResultsMapper<Author> {
        @Override
        protected void mapRow() throws SQLException {
            Author author = mergeWithResults(new Author(getInteger("id"), getString("name")));
            if (isNotNull("title")) {
                merge(getString("title"), author.books);
            }
        }
    }

    private DataSource dataSource;
    private Dao dao;

    @Before
    public void openDatabase() {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1");
        dataSource = h2;
        dao = new Dao(dataSource);
        dao.connect();
        dao.sql().update("CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR(20))");
        dao.sql().update("CREATE TABLE author(id INT PRIMARY KEY, name VARCHAR(20))");
        dao.sql().update("CREATE TABLE book(author_id INT, title VARCHAR(20))");
        dao.sql().update("INSERT INTO author VALUES (1, 'Ann'), (2, 'Bob')");
        dao.sql().update("INSERT INTO book VALUES (1, 'A1'), (1, 'A2')");
    }

    @After
    public void closeDatabase() {
        // A new Dao is connected because the test may have left the field's dao disconnected or in
        // a transaction; H2's SHUTDOWN then closes and drops this in-memory database.
        dao = new Dao(dataSource);
        dao.connect();
        dao.sql().update("SHUTDOWN");
    }

    private List<Integer> committedIds() {
        // A second connection sees only committed rows, so this reports what the dao under test
        // actually committed.
        Dao other = new Dao(dataSource);
        other.connect();
        List<Integer> ids = other.sql().selectMany("SELECT id FROM t ORDER BY id", Integer.class);
        other.disconnect();
        return ids;
    }

    private static void assertFails(Runnable call) {
        try {
            call.run();
            fail("SQLMapperException expected");
        } catch (SQLMapperException expected) {
            // The cause check shows that the exception wraps an underlying error rather than being
            // raised on its own.
            assertTrue(expected.getCause() != null);
        }
    }

    @Test
    public void connectAndDisconnect() {
        dao.disconnect();
        assertFails(() -> dao.sql().update("DELETE FROM t"));
        dao.connect();
        assertEquals(Long.valueOf(0), dao.sql().selectOne("SELECT COUNT(*) FROM t", Long.class));
        dao.disconnect();
    }

    @Test
    public void connectionRules() {
        // connect fails on a dao that is already connected, and both queries and disconnect fail
        // on a dao that is not connected.
        assertFails(dao::connect);
        dao.disconnect();
        assertFails(() -> dao.sql().selectMany("SELECT id FROM t", Integer.class));
        assertFails(dao::disconnect);
    }

    @Test
    public void updateBindsParametersByPosition() {
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "one");
        dao.sql().update("UPDATE t SET name = ? WHERE id = ?", "uno", 1);
        assertEquals("uno", dao.sql().selectOne("SELECT name FROM t WHERE id = ?", String.class, 1));
        dao.sql().update("DELETE FROM t WHERE id = ?", 1);
        assertEquals(Arrays.asList(), committedIds());
    }

    @Test
    public void selectOneValue() {
        assertEquals("Bob", dao.sql().selectOne("SELECT name FROM author WHERE id = ?", String.class, 2));
        // selectOne returns null when no row matches, and it fails when the query yields two rows
        // or two columns.
        assertNull(dao.sql().selectOne("SELECT name FROM author WHERE id = ?", String.class, 3));
        assertFails(() -> dao.sql().selectOne("SELECT name FROM author", String.class));
        assertFails(() -> dao.sql().selectOne("SELECT id, name FROM author WHERE id = 1", String.class));
    }

    @Test
    public void selectManyValuesInOrder() {
        assertEquals(Arrays.asList("Bob", "Ann"),
                dao.sql().selectMany("SELECT name FROM author WHERE id > ? ORDER BY id DESC", String.class, 0));
    }

    @Test
    public void selectOneEntityMergesJoinedRows() {
        Author ann = dao.sql().selectOne(AUTHORS, new AuthorMapper(), 1, 1);
        assertEquals("Ann", ann.name);
        assertEquals(Arrays.asList("A1", "A2"), ann.books);
        assertNull(dao.sql().selectOne(AUTHORS, new AuthorMapper(), 3, 3));
        // Ids 1 to 2 match two authors, so selectOne with a single-result mapper fails rather than
        // picking one; ids 3 to 3 match no row and give null.
        assertFails(() -> dao.sql().selectOne(AUTHORS, new AuthorMapper(), 1, 2));
    }

    @Test
    public void selectManyEntitiesMergesJoinedRows() {
        List<Author> authors = dao.sql().selectMany(AUTHORS, new AuthorsMapper(), 1, 2);
        assertEquals(2, authors.size());
        assertEquals(Arrays.asList("A1", "A2"), authors.get(0).books);
        assertEquals("Bob", authors.get(1).name);
        // Bob's only row had a null title, so his book list is empty.
        assertEquals(Arrays.asList(), authors.get(1).books);
    }

    @Test
    public void typedGettersGiveNullForSqlNull() {
        MultipleResultsMapper<List<Object>> mapper = new MultipleResultsMapper<List<Object>>() {
            @Override
            protected void mapRow() throws SQLException {
                addToResults(Arrays.asList(isNull("i"), getInteger("i"), getLong("l"), getDouble("d"),
                        getBoolean("b"), getString("s"), getDate("dt"), getBigDecimal("bd"),
                        getTimestamp("ts"), getObject("i")));
            }
        };
        // NULLS LAST puts the row of values first and the all-NULL row second, which fixes the
        // order the two assertions rely on.
        List<List<Object>> rows = dao.sql().selectMany("SELECT * FROM (VALUES"
                + " (0, CAST(0 AS BIGINT), 0.0, FALSE, 's', DATE '2020-01-02', 1.50, TIMESTAMP '2020-01-02 03:04:05'),"
                + " (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)) v(i, l, d, b, s, dt, bd, ts)"
                + " ORDER BY i NULLS LAST", mapper);
        assertEquals(Arrays.asList(false, 0, 0L, 0.0, false, "s", java.sql.Date.valueOf("2020-01-02"),
                new BigDecimal("1.50"), Timestamp.valueOf("2020-01-02 03:04:05"), 0), rows.get(0));
        // Every getter gives null for SQL NULL rather than a primitive default such as 0 or false,
        // and isNull reports true.
        assertEquals(Arrays.asList(true, null, null, null, null, null, null, null, null, null), rows.get(1));
    }

    @Test
    public void transactionCommitsUnlessAStatementFailed() {
        dao.beginTransaction();
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "one");
        // The duplicate key fails here, and the later successful insert of row 2 doesn't rescue
        // the transaction: endTransaction commits neither row 1 nor row 2.
        assertFails(() -> dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "again"));
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 2, "two");
        dao.endTransaction();
        assertEquals(Arrays.asList(), committedIds());

        dao.beginTransaction();
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "one");
        // A failing select counts as a failed statement too; the multi-row selectOne fails, so the
        // insert of row 1 is not committed.
        assertFails(() -> dao.sql().selectOne("SELECT name FROM author", String.class));
        dao.endTransaction();
        assertEquals(Arrays.asList(), committedIds());

        // Only a transaction with no failed statement commits, which here happens at SERIALIZABLE.
        dao.beginTransaction(TransactionLevel.SERIALIZABLE);
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 3, "three");
        dao.endTransaction();
        assertEquals(Arrays.asList(3), committedIds());
    }

    @Test
    public void transactionRules() {
        // endTransaction without a begin fails, and so does a second begin inside an open
        // transaction; after that failed begin the insert is not committed, as the final assertion
        // shows.
        assertFails(dao::endTransaction);
        dao.beginTransaction();
        assertFails(dao::beginTransaction);
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "one");
        dao.endTransaction();
        assertEquals(Arrays.asList(), committedIds());
    }

    @Test
    public void sessionConnectsBeginsCommitsAndDisconnects() {
        // The dao is disconnected first because openSession connects by itself; closeSession
        // commits row 1 and disconnects, so the following disconnect fails.
        dao.disconnect();
        dao.openSession();
        dao.sql().update("INSERT INTO t VALUES (?, ?)", 1, "one");
        dao.closeSession();
        assertFails(dao::disconnect);
        assertEquals(Arrays.asList(1), committedIds());
    }
}
