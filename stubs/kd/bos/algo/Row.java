/*
 * Stand-in for the host platform's result row; columns are counted from 0.
 */
package kd.bos.algo;

public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }
}
