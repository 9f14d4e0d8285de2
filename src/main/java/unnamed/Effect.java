package unnamed;

// Behaviour attached to a particle emitter
public interface Effect {
    // Creates an instance from this template
    Effect spawn();

    // Copies this effect
    Effect copy();

    /**
     * Returns an Effect; the emitter code here calls only spawn and copy.
     */
    Effect reset();
}
