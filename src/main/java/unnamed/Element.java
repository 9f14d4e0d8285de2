/*
 * Describes one level element read from the data stream: a type code, four fixed-point parameters
 * and optional links to a sprite, a Balloon shape, a constraint, an inline sprite and a pose.
 * readFrom fills it field by field, with the layout chosen by the stream header, and remap copies
 * it for another set of sprites by looking each referenced sprite up through its groupId.
 */
package unnamed;

import java.util.Vector;

public final class Element {
    int index;
    private int type;
    private boolean hasChildren;
    private int paramA;
    private int paramB;
    private int paramC;
    private int paramD;
    private Object data;
    private Sprite target;
    private Balloon shape;
    private Constraint constraint;
    private Vector children;
    private Effect pose;
    private static Matrix2D scratchMatrix;
    private static FixedVector scratchVecA;
    private static FixedVector scratchVecB;

    static {
        Element.scratchMatrix = new Matrix2D();
        Element.scratchVecA = new FixedVector();
        Element.scratchVecB = new FixedVector();
    }

    private Element(final Sprite target, final Balloon shape, final Constraint constraint, final int type, final int paramA, final int paramB, final int paramC, final int paramD, final Object data) {
        this.children = null;
        this.pose = null;
        this.index = -1;
        this.type = type;
        this.data = data;
        // Whatever the type, the param arguments are not stored; every branch leaves paramA and
        // paramB at zero, and the copying constructor assigns all four afterwards.
        switch (type) {
            case 1: {
                this.paramA = 0;
                this.paramB = 0;
                break;
            }
            case 2:
            case 3: {
                this.paramA = 0;
                this.paramB = 0;
                break;
            }
            case 6: {
                this.paramA = 0;
                this.paramB = 0;
                break;
            }
            default: {
                this.paramA = 0;
                this.paramB = 0;
                this.paramC = 0;
                this.paramD = 0;
                break;
            }
        }
        this.target = target;
        this.shape = shape;
        this.constraint = constraint;
    }

    private Element(final Element element, final Sprite[] array) {
        // The target, and a Sprite held in data, are replaced by array[groupId] when array is
        // given; data is kept as it is when it is not a Sprite or its groupId is negative. Shape
        // and constraint references are shared with the source.
        this(((array == null || element.target == null) ? element.target : array[element.target.groupId]), element.shape, element.constraint, element.type, 0, 0, 0, 0, ((element.data == null || !(element.data instanceof Sprite) || array == null || ((Sprite) element.data).groupId < 0) ? element.data : array[((Sprite) element.data).groupId]));
        this.paramA = element.paramA;
        this.paramB = element.paramB;
        this.paramC = element.paramC;
        this.paramD = element.paramD;
        if (element.pose != null) {
            this.pose = element.pose.copy();
        }
        // Children are not copied: a source that has children gets a new empty Vector.
        this.setHasChildren(element.hasChildren);
    }

    private Element(final int type) {
        this.children = null;
        this.pose = null;
        this.index = -1;
        this.hasChildren = false;
        this.type = type;
    }

    public final Element remap(final Sprite[] array) {
        return new Element(this, array);
    }

    private void setHasChildren(final boolean hasChildren) {
        this.hasChildren = hasChildren;
        if (this.hasChildren) {
            this.children = new Vector();
        }
        else {
            this.children = null;
        }
    }

    public static Element readFrom(final DataReader dataReader, final Level level, final Effect behavior) {
        final int type = dataReader.readByte();
        final int header;
        // Headers whose masked high byte is below 1024 use the older layout with one extra byte
        // that is skipped; e.g. 0x0500 masks to 1280 and takes the newer layout with a children
        // flag and a constraint index.
        if (((header = dataReader.getHeader()) & 0xFF00) < 1024) {
            dataReader.readByte();
        }
        final Element element = new Element(type);
        if ((header & 0xFF00) >= 1024) {
            element.setHasChildren(dataReader.readByte() > 0);
        }
        int bodyIndex;
        // Both 255 and -1, the end-of-stream value, mean no link.
        if ((bodyIndex = dataReader.readByte()) >= 0 && bodyIndex != 255) {
            element.target = level.getSprites()[bodyIndex];
        }
        int index;
        if ((index = dataReader.readByte()) >= 0 && index != 255) {
            element.shape = (Balloon)level.bodyList.getItems().elementAt(index);
        }
        if ((header & 0xFF00) >= 1024 && (index = dataReader.readByte()) >= 0 && index != 255) {
            element.constraint = level.getConstraints()[index];
        }
        element.paramA = dataReader.readFixed();
        element.paramB = dataReader.readFixed();
        element.paramC = dataReader.readFixed();
        element.paramD = dataReader.readFixed();
        // Type 5 carries a whole sprite inline, loaded against the level's body list.
        if (element.type == 5) {
            element.data = Sprite.load(dataReader, level.bodyList.getItems(), behavior);
        }
        // Compared unmasked: 1793 and above carry a name string, which is read and dropped, and
        // get a pose from behavior when one is given.
        if (dataReader.getHeader() > 1792) {
            dataReader.readString();
            if (behavior != null) {
                element.pose = behavior.spawn();
            }
        }
        return element;
    }
}
