// Stand-in for a3.o_2, a shortened reactive-streams library class: a scheduler, which runs work on some
// thread.
package a3;

public abstract class o_2
{
}
