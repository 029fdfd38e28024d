/*
 * Stand-in for the host platform's query result: the rows read, handed out in order.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final List<Object[]> rows;
    private final Iterator<Object[]> iterator;

    public DataSet(List<Object[]> rows) {
        this.rows = rows;
        this.iterator = rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row next() {
        return new Row(iterator.next());
    }

    @Override
    public void close() {
    }
}
