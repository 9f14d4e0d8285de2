package unnamed;

/**
 * Game configuration values
 */
public final class GameConfig {
    
    public static int timeLimit = 3000;

    public static int spawnInterval = 300;

    public static String keyPrefix = "BALLOONS_";

    static {
        //unused array
        (new String[1])[0] = "";
    }

    private GameConfig() {
    }
}
