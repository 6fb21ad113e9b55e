package app.query;

/** Provides access to column values from rows of tables. */
public interface ColumnValues<Contract> extends Iterable<String> {
  <ValueType> lc.a_2<ValueType> read(String column, zb.c_2<String, ValueType> valueType);

  /**
   * Reads the column as raw bytes, without any value conversion.
   */
  lc.a_2<byte[]> readBytes(String column);

}
