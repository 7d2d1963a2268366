package oracle.pgx.graphviz.driver;

import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

import oracle.pgx.graphviz.formatter.Table;

/**
 * A query result a driver keeps open to be read later: its table, the id of the database cursor
 * over the same query, and whether the query returns one row per path step.
 */
@Getter
@Setter
public abstract class CursorWrapper {
    private Table resultTable;
    private Integer cursorId;
    private boolean hasOneRowPerStep;

    /** Releases the cursor and what holds it. */
    public abstract void close() throws SQLException;
}
