/*
 * Stand-in for the platform's DataType: the type of a DataSet column. The in-memory data sets
 * keep Java values, so a type is only a name with the Java class it stands for.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType AnyType = new DataType("Any", Object.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);

    private final String name;

    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    /** The type of a column whose first non-null value is v. */
    public static DataType of(Object v) {
        for (DataType t : new DataType[]{LongType, IntegerType, StringType, BigDecimalType, BooleanType, DateType}) {
            if (t.javaType.isInstance(v)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
