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
    private Balloon sequence;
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

    private Element(final Sprite target, final Balloon sequence, final Constraint constraint, final int n, final int n2, final int n3, final int n4, final int n5, final Object obj) {
        this.children = null;
        this.pose = null;
        this.index = -1;
        this.type = n;
        this.data = obj;
        switch (n) {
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
                final int a = 0;
                this.paramA = a;
                this.paramB = a;
                this.paramC = 0;
                this.paramD = 0;
                break;
            }
        }
        this.target = target;
        this.sequence = sequence;
        this.constraint = constraint;
    }

    private Element(final Element element, final Sprite[] array) {
        this(((array == null || element.target == null) ? element.target : array[element.target.groupId]), element.sequence, element.constraint, element.type, 0, 0, 0, 0, ((element.data == null || !(element.data instanceof Sprite) || array == null || ((Sprite) element.data).groupId < 0) ? element.data : array[((Sprite) element.data).groupId]));
        this.paramA = element.paramA;
        this.paramB = element.paramB;
        this.paramC = element.paramC;
        this.paramD = element.paramD;
        if (element.pose != null) {
            this.pose = element.pose.copy();
        }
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
        final int byte1 = dataReader.readByte();
        final int header;
        if (((header = dataReader.getHeader()) & 0xFF00) < 1024) {
            dataReader.readByte();
        }
        final Element element = new Element(byte1);
        if ((header & 0xFF00) >= 1024) {
            element.setHasChildren(dataReader.readByte() > 0);
        }
        int byte2;
        if ((byte2 = dataReader.readByte()) >= 0 && byte2 != 255) {
            element.target = level.getSprites()[byte2];
        }
        int byte3;
        if ((byte3 = dataReader.readByte()) >= 0 && byte3 != 255) {
            element.sequence = (Balloon)level.bodyList.getItems().elementAt(byte3);
        }
        if ((header & 0xFF00) >= 1024 && (byte3 = dataReader.readByte()) >= 0 && byte3 != 255) {
            element.constraint = level.getConstraints()[byte3];
        }
        element.paramA = dataReader.readFixed();
        element.paramB = dataReader.readFixed();
        element.paramC = dataReader.readFixed();
        element.paramD = dataReader.readFixed();
        if (element.type == 5) {
            element.data = Sprite.load(dataReader, level.bodyList.getItems(), behavior);
        }
        if (dataReader.getHeader() > 1792) {
            dataReader.readString();
            if (behavior != null) {
                element.pose = behavior.spawn();
            }
        }
        return element;
    }
}
