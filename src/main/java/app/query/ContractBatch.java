/*
 * Marker subtype of Mutation with no members of its own; QueryFactory.queryTable returns it.
 */
package app.query;

public interface ContractBatch<T> extends Mutation<T> {}
