/*
 * Builds an in-memory H2 database holding two teams and their members, then reads it back through
 * a DAO in three ways: a single value, a list of values, and joined rows folded into Team objects
 * by TeamMapper. create must run before print, because print reads the tables that create makes.
 * create does its writes inside a session, while print only connects and disconnects.
 */
package example;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import net.sourceforge.sellaza.sqlmapper.core.MultipleResultsMapper;
import net.sourceforge.sellaza.sqlmapper.dao.DataAccessObject;

/**
 * The library's example: a small DAO on an H2 database in memory.
 */
public class Example {

    static class Team {
        final int id;
        final String name;
        final Integer rank;
        final List<String> members = new ArrayList<String>();

        Team(int id, String name, Integer rank) {
            this.id = id;
            this.name = name;
            this.rank = rank;
        }

        /**
         * equals and hashCode use only id, so Team objects built from separate joined rows of the
         * same team compare equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Team && ((Team) other).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return name + " (rank " + rank + ") " + members;
        }
    }

    /**
     * Each joined row carries one member, so the query's rows (1 Red Ann), (1 Red Bob) and (2 Blue
     * Cid) come out as Red with [Ann, Bob] and Blue with [Cid].
     */
    static class TeamMapper extends MultipleResultsMapper<Team> {
        @Override
        protected void mapRow() throws SQLException {
            // rank is read as an Integer, so Blue's SQL NULL rank stays null and prints as "rank
            // null".
            Team team = mergeWithResults(new Team(getInteger("id"), getString("name"), getInteger("rank")));
            merge(getString("member"), team.members);
        }
    }

    static class TeamDao extends DataAccessObject {
        TeamDao(DataSource dataSource) {
            super(dataSource);
        }

        void create() {
            openSession();
            getSqlRunner().update("CREATE TABLE team(id INT PRIMARY KEY, name VARCHAR(20), rank INT)");
            getSqlRunner().update("CREATE TABLE member(team_id INT, name VARCHAR(20))");
            getSqlRunner().update("INSERT INTO team VALUES (?, ?, ?), (?, ?, ?)", 1, "Red", 1, 2, "Blue", null);
            getSqlRunner().update("INSERT INTO member VALUES (?, ?), (?, ?), (?, ?)", 1, "Ann", 1, "Bob", 2, "Cid");
            closeSession();
        }

        void print() {
            connect();
            System.out.println(getSqlRunner().selectOne("SELECT name FROM team WHERE id = ?", String.class, 1));
            System.out.println(getSqlRunner().selectMany("SELECT name FROM member ORDER BY name", String.class));
            System.out.println(getSqlRunner().selectMany("SELECT t.id, t.name, t.rank, m.name AS member"
                    + " FROM team t JOIN member m ON m.team_id = t.id ORDER BY t.id, m.name", new TeamMapper()));
            disconnect();
        }
    }

    public static void main(String[] args) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after create closes its session, so
        // the new connection in print still finds the tables.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        TeamDao dao = new TeamDao(dataSource);
        dao.create();
        dao.print();
    }
}
