/*
 * Binds an Entity to a Writer2 of the same contract type.
 */
package app.query;

public interface Scope {
  <T> Writer2<T> bind(Entity<T> instance);
}
