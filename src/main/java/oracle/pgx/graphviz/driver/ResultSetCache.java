/*
 * Copies every row of a PGQL result set into memory in the constructor, closes the delegate, and
 * then serves cursor moves and typed reads from that copy. The cursor is 1-based as in JDBC: 0
 * means before the first row and size+1 after the last, and valid accepts only 1..size. Reads by
 * name look up the column index in indexMap, built from the metadata, and then call the
 * index-based getter, which casts the cached object without converting it. close closes the
 * delegate again, along with the connection when one was supplied.
 */
package oracle.pgx.graphviz.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;
import oracle.pgql.lang.ResultSetMetaData;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Reads all rows of a delegate result set into memory and allows moving the
 * cursor freely over them.
 *
 * @param <T>
 *            The expected interface type to iterate over
 */
public class ResultSetCache<T extends ResultAccess> implements ResultSet<T> {

    private final ResultSet<T> delegate;
    private final Connection conn;

    /**
     * One inner list per row in delegate order; inner position 0 holds column 1.
     */
    private final List<List<Object>> cache;
    /**
     * Column name to 1-based index; when two columns share a name, put keeps the later one.
     */
    private final Map<String, Integer> indexMap;
    private int cursor;

    public ResultSetCache(ResultSet<T> delegate, Connection conn) throws PgqlException {
        this.delegate = delegate;
        this.conn = conn;
        this.cache = new ArrayList<List<Object>>();
        ResultSetMetaData metaData = delegate.getMetaData();
        int columnCount = metaData.getColumnCount();
        indexMap = new HashMap<>();
        // Metadata columns are 1-based, so the loop runs from 1 to columnCount inclusive.
        for (int j = 1; j <= columnCount; j++) {
            indexMap.put(metaData.getColumnName(j), j);
        }

        // Reads all rows eagerly, so memory grows with the result size and the delegate is
        // exhausted once construction ends.
        while (delegate.next()) {
            List<Object> row = new ArrayList<>(columnCount);
            cache.add(row);
            for (int j = 1; j <= columnCount; j++) {
                row.add(delegate.getObject(j));
            }
        }
        // Puts the cursor at 0 so that the first next() lands on row 1.
        beforeFirst();
        delegate.close();
    }

    public int getNumResults() {
        return cache.size();
    }

    @Override
    public boolean next() throws PgqlException {
        // The cursor moves even past the end: in a 3-row cache positioned on row 3, next() sets 4
        // and returns false, and a later previous() returns to 3 and true.
        return valid(++cursor);
    }

    public boolean previous() throws PgqlException {
        // On row 1 this sets the cursor to 0 and returns false, which is the same as beforeFirst.
        return valid(--cursor);
    }

    public boolean first() throws PgqlException {
        cursor = 1;
        return valid(cursor);
    }

    public boolean last() throws PgqlException {
        // On an empty cache this sets the cursor to 0 and returns false.
        cursor = cache.size();
        return valid(cursor);
    }

    public void beforeFirst() throws PgqlException {
        cursor = 0;
    }

    public void afterLast() throws PgqlException {
        // With the cursor at size+1, a following previous() lands on the last row.
        cursor = cache.size() + 1;
    }

    public boolean absolute(long row) throws PgqlException {
        // The cursor is set even when the position is invalid, and negative values are not counted
        // from the end, so absolute(-1) stores -1 and returns false; toIntExact throws
        // ArithmeticException when row exceeds int range.
        cursor = Math.toIntExact(row);
        return valid(cursor);
    }

    public boolean relative(long rows) throws PgqlException {
        // Same rules as absolute: from row 2, relative(-3) leaves the cursor at -1 and returns
        // false.
        cursor = Math.toIntExact(cursor + rows);
        return valid(cursor);
    }

    @Override
    public void close() throws PgqlException {
        // The delegate was already closed in the constructor and is closed again here; an
        // SQLException from closing the connection is rethrown as a RuntimeException.
        try {
            delegate.close();
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
            throw new RuntimeException("failed trying to close the jdbc connection", e);
        }
    }

    @Override
    public ResultSetMetaData getMetaData() throws PgqlException {
        return delegate.getMetaData();
    }

    @Override
    public Object getObject(int elementIdx) throws PgqlException {
        // Both arguments are 1-based and shifted to list indexes; a cursor outside 1..size or a
        // bad column index throws IndexOutOfBoundsException.
        return cache.get(cursor - 1).get(elementIdx - 1);
    }

    public Object getObject(String elementName) throws PgqlException {
        // An unknown name gives null from indexMap, and unboxing that null to int throws
        // NullPointerException.
        return getObject(indexMap.get(elementName));
    }

    public String getString(int elementIdx) throws PgqlException {
        // This and the other typed getters cast without converting, so a value of another type
        // throws ClassCastException and a null cell returns null.
        return (String) getObject(elementIdx);
    }

    public String getString(String elementName) throws PgqlException {
        return getString(indexMap.get(elementName));
    }

    public Integer getInteger(int elementIdx) throws PgqlException {
        return (Integer) getObject(elementIdx);
    }

    public Integer getInteger(String elementName) throws PgqlException {
        return getInteger(indexMap.get(elementName));
    }

    public Long getLong(int elementIdx) throws PgqlException {
        return (Long) getObject(elementIdx);
    }

    public Long getLong(String elementName) throws PgqlException {
        return getLong(indexMap.get(elementName));
    }

    public Float getFloat(int elementIdx) throws PgqlException {
        return (Float) getObject(elementIdx);
    }

    public Float getFloat(String elementName) throws PgqlException {
        return getFloat(indexMap.get(elementName));
    }

    public Double getDouble(int elementIdx) throws PgqlException {
        return (Double) getObject(elementIdx);
    }

    public Double getDouble(String elementName) throws PgqlException {
        return getDouble(indexMap.get(elementName));
    }

    public Boolean getBoolean(int elementIdx) throws PgqlException {
        // Expects the cell to hold a String: "Y" gives true, and otherwise parseBoolean returns
        // true only for "true" in any case, so "N", "yes" and null give false.
        String booleanValue = (String) getObject(elementIdx);
        if ("Y".equals(booleanValue)) {
            return true;
        }
        return Boolean.parseBoolean(booleanValue);
    }

    public Boolean getBoolean(String elementName) throws PgqlException {
        return getBoolean(indexMap.get(elementName));
    }

    public Set<String> getVertexLabels(int elementIdx) throws PgqlException {
        // Unchecked cast; the element types of the set are not verified.
        return (Set<String>) getObject(elementIdx);
    }

    public Set<String> getVertexLabels(String elementName) throws PgqlException {
        return getVertexLabels(indexMap.get(elementName));
    }

    public LocalDate getDate(int elementIdx) throws PgqlException {
        return (LocalDate) getObject(elementIdx);
    }

    public LocalDate getDate(String elementName) throws PgqlException {
        return getDate(indexMap.get(elementName));
    }

    public LocalTime getTime(int elementIdx) throws PgqlException {
        return (LocalTime) getObject(elementIdx);
    }

    public LocalTime getTime(String elementName) throws PgqlException {
        return getTime(indexMap.get(elementName));
    }

    public LocalDateTime getTimestamp(int elementIdx) throws PgqlException {
        return (LocalDateTime) getObject(elementIdx);
    }

    public LocalDateTime getTimestamp(String elementName) throws PgqlException {
        return getTimestamp(indexMap.get(elementName));
    }

    public OffsetTime getTimeWithTimezone(int elementIdx) throws PgqlException {
        return (OffsetTime) getObject(elementIdx);
    }

    public OffsetTime getTimeWithTimezone(String elementName) throws PgqlException {
        return getTimeWithTimezone(indexMap.get(elementName));
    }

    public OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException {
        return (OffsetDateTime) getObject(elementIdx);
    }

    public OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException {
        return getTimestampWithTimezone(indexMap.get(elementName));
    }

    public Date getLegacyDate(int elementIdx) throws PgqlException {
        return (Date) getObject(elementIdx);
    }

    public Date getLegacyDate(String elementName) throws PgqlException {
        return getLegacyDate(indexMap.get(elementName));
    }

    public List<T> getList(String elementName) throws PgqlException {
        return getList(indexMap.get(elementName).intValue());
    }

    public List<T> getList(int elementIdx) throws PgqlException {
        return (List<T>) getObject(elementIdx);
    }

    private boolean valid(long position) {
        return 1 <= position && position <= cache.size();
    }

    public Iterator<T> iterator() {
        throw new NotImplementedException("not implemented");
    }

}
