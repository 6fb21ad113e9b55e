package app.query;

/**
 * Projects a row of columns from a contract.
 *
 * @param <Contract> The contract class of the table this projection describes.
 */
public interface Projection<Contract> {
  /**
   * Both describe and columns take the scope, so their output can differ between scopes.
   */
  CharSequence describe(Scope scope);

  Iterable<Projection.Column> columns(Scope scope);

  interface Column {
    String value();

    lc.a_2<Integer> countAsync();
  }
}
