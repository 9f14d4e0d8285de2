/*
 * Plays a sequence of keyframes onto a sprite without keeping any playback state of its own: the
 * current frame index, tick count and bound sprite for track n live in the Level's frameIndices,
 * frameTicks and boundBodies arrays. Each applyFrame call first advances the timing and then
 * applies the current frame's action to the bound sprite. A static helper also loads a PNG from
 * the image folder.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class FrameTrack {
    private Vector<Shape> frames;
    private boolean looping;

    private FrameTrack(final boolean looping) {
        this.frames = new Vector<Shape>();
        this.looping = looping;
    }

    public FrameTrack(final FrameTrack frameTrack) {
        this.frames = new Vector<Shape>();
        this.looping = frameTrack.looping;
        for (int i = 0; i < frameTrack.frames.size(); ++i) {
            this.frames.addElement(new Shape(frameTrack.frames.elementAt(i)));
        }
    }

    protected final void applyFrame(final int n, final Level level) {
        // A frame whose third field is positive lasts that many ticks: with third = 2 the index
        // advances on the call where the tick count reaches 3; zero or less holds the frame
        // indefinitely.
        if (level.frameIndices[n] < this.frames.size()) {
            final Shape shape = this.frames.elementAt(level.frameIndices[n]);
            if (shape.third > 0) {
                ++level.frameTicks[n];
                if (level.frameTicks[n] > shape.third) {
                    ++level.frameIndices[n];
                    level.frameTicks[n] = 0;
                }
            }
        }
        else {
            // Past the end a non-looping track unbinds its sprite and stops; a looping one
            // restarts at frame 0.
            if (!this.looping) {
                level.boundBodies[n] = null;
                return;
            }
            level.frameIndices[n] = 0;
        }
        if (level.frameIndices[n] < this.frames.size()) {
            final Shape shape2 = this.frames.elementAt(level.frameIndices[n]);
            // The bound sprite must be non-null here; the action is picked by kind, and unknown
            // kinds do nothing.
            final Sprite body = level.boundBodies[n];
            switch (shape2.kind) {
                default: {
                    return;
                }
                case 1: {
                    body.position.x = shape2.first;
                    body.position.y = shape2.second;
                    return;
                }
                case 2: {
                    body.velocity.setXY(shape2.first, shape2.second);
                    return;
                }
                case 3: {
                    body.velocity.addScaledXY(shape2.first, shape2.second, level.getTime());
                    return;
                }
                case 4: {
                    body.setAngle(shape2.first);
                    return;
                }
                case 5: {
                    body.spin = shape2.first;
                    return;
                }
                case 6: {
                    // Adds first times the step time, shifted down by 12, e.g. first 4096 and time
                    // 2048 add 2048 to spin.
                    body.spin += (int)(shape2.first * (long)level.getTime() >> 12);
                }
            }
        }
    }

    public static FrameTrack readTrack(final DataReader dataReader) {
        final FrameTrack frameTrack = new FrameTrack(dataReader.readByte() > 0);
        for (int count = dataReader.readByte(), i = 0; i < count; ++i) {
            // Arguments are evaluated left to right, so the stream order is kind, first, second,
            // third, matching the constructor's parameter order.
            frameTrack.frames.addElement(frameTrack.new Shape(dataReader.readByte(), dataReader.readFixed(), dataReader.readFixed(), dataReader.readByte()));
        }
        return frameTrack;
    }

    private FrameTrack() {}

    public class Shape {
	    private int first;
	    private int second;
	    private int third;
	    private int kind;
	    
	    Shape(final int kind, final int first, final int second, final int third) {
	        this.kind = kind;
	        this.first = first;
	        this.second = second;
	        this.third = third;
	    }
	    
	    Shape(final Shape shape) {
	        this.kind = shape.kind;
	        this.first = shape.first;
	        this.second = shape.second;
	        this.third = shape.third;
	    }
	}

	/**
	 * Returns null when the image cannot be created, whatever the exception.
	 */
	public static Image loadImage(final String s) {
        final String string = "/image/" + s + ".png";
        Image image = null;
        try {
            image = Image.createImage(string);

        }
        catch (Exception ex) {}
        return image;
    }
}
