/*
 * Single shared Scope instance; the private constructor blocks creating any others.
 */
package app.sync2;

import wf.Scope;

final public class ScopeMarker extends Scope {
  public static final ScopeMarker instance = new ScopeMarker();

  private ScopeMarker() {
  }
}
