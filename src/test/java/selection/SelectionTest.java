/*
 * Checks the text and the bound arguments of selection objects. describe gives the clause with
 * placeholders, and the args helper reads the argument values as the selection's columns under the
 * default operation factory.
 */
package selection;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.selection.AccountSelection;
import app.db.selection.AndSelection;
import app.db.selection.EqualsSelection;
import app.db.selection.InSelection;
import app.db.selection.IsNullSelection;
import app.db.selection.OrSelection;
import app.query.Projection;
import operation.OperationFactory;

/**
 * The where clauses the queries of the calendar sync are built from: placeholders in the text, values
 * only as arguments, in the same order.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest
{
    /**
     * Collects the argument values in the order columns returns them, so the tests can compare
     * that order with the order of the question marks in the described text.
     */
    private static List<String> args(Projection<?> selection)
    {
        List<String> result = new ArrayList<>();
        for (Projection.Column column : selection.columns(OperationFactory.DEFAULT))
        {
            result.add(column.value());
        }
        return result;
    }


    @Test
    public void accountSelectionBindsNameThenType()
    {
        AccountSelection<Object> selection = new AccountSelection<>(new Account("me@example.com", "org.example"));
        assertEquals("( account_name = ? ) and ( account_type = ? )", selection.describe(OperationFactory.DEFAULT).toString());
        assertEquals(Arrays.asList("me@example.com", "org.example"), args(selection));
    }


    @Test
    public void compoundSelectionKeepsArgumentsInPlaceholderOrder()
    {
        AndSelection<Object> selection = new AndSelection<>(
                new EqualsSelection<>("dirty", 1),
                new IsNullSelection<>("deleted"),
                new InSelection<>("calendar_id", Arrays.asList(4L, 7L)));
        // Each part is wrapped in parentheses and the parts are joined with and. The null test has
        // no placeholder, so only dirty's 1 and the two ids 4 and 7 become arguments, in that
        // order.
        assertEquals("( dirty = ? ) and ( deleted is null ) and ( calendar_id in ( ?, ? )  )",
                selection.describe(OperationFactory.DEFAULT).toString());
        assertEquals(Arrays.asList("1", "4", "7"), args(selection));
    }


    @Test
    public void emptySelectionMatchesEveryRow()
    {
        // An or of no parts describes as 1, which as a where clause holds for every row and binds
        // nothing.
        assertEquals("1", new OrSelection<Object>().describe(OperationFactory.DEFAULT).toString());
        assertEquals(0, args(new OrSelection<Object>()).size());
    }
}
