/*
 * Contract shared by JointConstraint and RodConstraint: per-step setup, an iterated solve, copying
 * onto another set of sprites, and a body lookup.
 */
package unnamed;

public interface Constraint {
    void step(final long p0);

    boolean solve(final long p0);

    Constraint remap(final Sprite[] p0);

    boolean usesBody(final Sprite p0);
}
