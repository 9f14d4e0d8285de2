/*
 * Global game settings held in mutable static fields; the private constructor blocks
 * instantiation.
 */
package unnamed;

/**
 * Game configuration values
 */
public final class GameConfig {
    
    public static int splashTime = 3000;

    public static int logoTicks = 300;

    public static String keyPrefix = "BALLOONS_";

    private GameConfig() {
    }
}
