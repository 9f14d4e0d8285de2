/*
 * Builds one Balloon from several already loaded parts by concatenating their points into a single
 * array, summing their masses and recording where each part's slice begins. partOffsets maps a
 * part to its first point and partStarts to its first edge pair, each with one trailing entry
 * holding the total, so part j spans from entry j up to entry j+1. Edge pairs, area and inertia
 * are rebuilt from the parts' own values.
 */
package unnamed;

import java.util.Vector;

public final class CompositeShape extends Balloon {
    protected Balloon[] parts;
    protected int[] partOffsets;
    protected int[] partStarts;

    private CompositeShape(final Vector vector) {
        this.parts = new Balloon[vector.size()];
        this.partOffsets = new int[vector.size() + 1];
        this.partStarts = new int[vector.size() + 1];
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < vector.size(); ++i) {
            this.parts[i] = (Balloon)vector.elementAt(i);
            this.partOffsets[i] = n;
            // Running point count; e.g. parts with 3 and 4 points give offsets 0 and 3 and a
            // trailing 7.
            n += this.parts[i].points.length;
            n2 += this.parts[i].mass;
        }
        this.partOffsets[vector.size()] = n;
        this.points = new FixedVector[n];
        int n3 = 0;
        for (int j = 0; j < vector.size(); ++j) {
            for (int k = 0; k < this.parts[j].points.length; ++k) {
                this.points[n3++] = this.parts[j].points[k];
            }
        }
        this.update();
        this.setMass(n2);
    }

    public final int partCount() {
        return this.parts.length;
    }

    final void buildEdgePairs() {
        int n = 0;
        for (int i = 0; i < this.parts.length; ++i) {
            n += this.parts[i].edgePairCount;
        }
        this.edgePairCount = n;
        this.edgePairs = new int[n];
        int n2 = 0;
        for (int j = 0; j < this.parts.length; ++j) {
            // Each pair spans two entries, so halving n2 gives the pair index; e.g. a first part
            // with 6 entries makes the second part start at pair 3.
            this.partStarts[j] = n2 / 2;
            for (int k = 0; k < this.parts[j].edgePairCount; ++k) {
                // Part-local point indices are shifted by the part's offset so they address the
                // combined points array.
                this.edgePairs[n2++] = this.partOffsets[j] + this.parts[j].edgePairs[k];
            }
        }
        this.partStarts[this.parts.length] = n2 / 2;
    }

    final void computeInertia() {
        this.area = 0L;
        this.inertia = 0L;
        for (int i = 0; i < this.parts.length; ++i) {
            this.area += this.parts[i].area;
            this.inertia += this.parts[i].inertia;
        }
        // With no inertia the inverse is pinned to the largest int value instead of dividing by
        // zero; otherwise it is 2^36 / inertia, e.g. an inertia of 4096 gives 16777216.
        if (this.inertia == 0L) {
            this.invInertia = 2147483647L;
            return;
        }
        this.invInertia = 68719476736L / this.inertia;
    }

    public static CompositeShape read(final DataReader dataReader, final Effect behavior, final Vector vector) {
        final int byte1 = dataReader.readByte();
        final Vector vector2 = new Vector();
        for (int i = 0; i < byte1; ++i) {
            // Each byte indexes an already loaded part in vector; the trailing string is read and
            // dropped.
            vector2.addElement(vector.elementAt(dataReader.readByte()));
        }
        final CompositeShape shape = new CompositeShape(vector2);
        dataReader.readString();
        return shape;
    }
}
