/*
 * Lists the eight AMR sound resources that SoundPlayTask opens by index, in a fixed order.
 */
package unnamed;

public final class MediaPaths {
    public static final String[] paths;

    static {
        paths = new String[] { "/media/mainbg.amr", "/media/levelclear.amr", "/media/lose.amr", "/media/dart.amr", "/media/burst.amr", "/media/bomb.amr", "/media/ice.amr", "/media/rubber.amr" };
    }
}
