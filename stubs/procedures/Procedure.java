// Stand-in for the value library's procedure: a job that is run with an argument.
package procedures;

public interface Procedure<T>
{
    void run(T argument);
}
