// Stand-in for function.Evaluator, the value library's function: gives a value for an argument.
package function;

public interface Evaluator<Argument, Result>
{
    Result value(Argument argument);
}
