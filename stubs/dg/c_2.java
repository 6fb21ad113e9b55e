// Stand-in for dg.c_2, a shortened reactive-streams type: a subscription, through which a subscriber
// requests items (k) or cancels.
package dg;

public interface c_2
{
    void k(long n);

    void cancel();
}
