// Stand-in for b3.d_2, a shortened reactive-streams library type: a disposable resource (a
// subscription that can be ended). f() disposes, i() tells whether it is disposed.
package b3;

public interface d_2
{
    void f();

    boolean i();
}
