/*
 * Stand-in for the host platform's KSQL string utilities.
 */
package kd.bos.ksql.util;

import java.util.Objects;

public class StringUtil {

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
