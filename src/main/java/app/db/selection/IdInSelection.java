package app.db.selection;

/**
 * A selection that matches all rows whose "_id" column matches the given ids.
 */
public final class IdInSelection<Contract> extends DelegatingSelection<Contract>
{
    /**
     * Create a new {@link IdInSelection} that matches the rows with the given ids.
     *
     * @param ids
     *         An {@link Iterable} of ids that should get checked.
     */
    public IdInSelection(Iterable<Long> ids)
    {
        // The ids are iterated in both describe() and columns(), so the Iterable must be
        // re-iterable in the same order.
        super(new InSelection<Contract>("_id", ids));
    }

}
