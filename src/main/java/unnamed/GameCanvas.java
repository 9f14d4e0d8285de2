/*
 * Abstract MIDP Canvas subclass that adds no members of its own.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {}
