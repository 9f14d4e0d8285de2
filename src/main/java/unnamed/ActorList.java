/*
 * Collects Balloon objects in insertion order, using each balloon's selectedIndex both as a
 * membership flag and as its slot: negative means not yet added, and adding stores the slot it
 * took, so adding the same balloon twice is ignored.
 */
package unnamed;

import java.util.Vector;

public final class ActorList {
    private Vector items;

    public ActorList() {
        this.items = new Vector();
    }

    /**
     * Copies element references only; their selectedIndex values are left alone, so they still
     * name slots in the source list.
     */
    public ActorList(final ActorList list) {
        this.items = new Vector();
        for (int i = 0; i < list.items.size(); ++i) {
            this.items.addElement(list.items.elementAt(i));
        }
    }

    public final void addItem(final Balloon balloon) {
        if (balloon.selectedIndex >= 0) {
            return;
        }
        balloon.selectedIndex = this.items.size();
        this.items.addElement(balloon);
    }

    public final void addAllItems(final Vector vector) {
        int n = 0;
        while (true) {
            if (n >= vector.size()) {
                break;
            }
            final Balloon elementAt = (Balloon)vector.elementAt(n);
            if (elementAt.selectedIndex < 0) {
                elementAt.selectedIndex = this.items.size();
                this.items.addElement(elementAt);
            }
            ++n;
        }
    }

    public final Vector getItems() {
        // Returns the live Vector, so changes made through it bypass the selectedIndex
        // bookkeeping.
        return this.items;
    }
}
