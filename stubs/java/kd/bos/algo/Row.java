/*
 * Stand-in for the platform's DataSet Row: the values of one row, read by column name or index.
 * Numeric getters give 0 for an empty value, the way an empty reference or an unset number
 * reads on the platform; getString and getDate give null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String field);

    Object get(int index);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
