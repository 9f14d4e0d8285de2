/*
 * Holds a kind code and up to three integer parameters; the main constructor keeps only the
 * parameters its kind uses, and the copy constructor copies all four fields.
 */
package unnamed;

/** shape descriptor */
public final class Shape {
    public int kind;
    public int first;
    public int second;  // only used for kinds 1-3
    public int third;

    protected Shape(int kind, int first, int second, int third) {
        this.kind = kind;
        // Kinds 1-3 keep first and second, 4-6 keep only first, and other kinds leave both zero;
        // e.g. Shape(4, 7, 9, 2) stores first 7 and second 0.
        switch (kind) {
            case 1:
            case 2:
            case 3:
                this.first = first;
                this.second = second;
                break;
            case 4:
            case 5:
            case 6:
                this.first = first;
                break;
        }
        // third is stored for every kind.
        this.third = third;
    }

    Shape(Shape source) {
        kind = source.kind;
        first = source.first;
        second = source.second;
        third = source.third;
    }
}
