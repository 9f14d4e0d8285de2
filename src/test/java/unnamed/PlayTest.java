package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    @Test
    public void dartThroughTheChainRowBurstsBalloons() throws Exception {
        Host.start();
        Host.toMainMenu();
        DartGame game = Host.startLevel(1);
        BalloonPainter world = (BalloonPainter) Host.field(game, "physicsWorld");
        int before = world.getSpriteCount();
        Host.throwDart(300, -50);
        for (int i = 0; i < 40; i++) {
            Sprite d = (Sprite) Host.field(game, "activeDart");
            System.err.println("dart " + (d == null ? "none" : d.getPosition().ceilX() + "," + d.getPosition().ceilY()) + " score " + DartGame.score + " sprites " + world.getSpriteCount() + " state " + game.getState());
            Thread.sleep(50);
        }
        assertTrue(DartGame.score > 0);
    }
}
