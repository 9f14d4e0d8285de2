/*
 * Collects Element objects with the same bookkeeping as ActorList: index is negative until the
 * element is added, then holds its slot, so adding it twice is ignored.
 */
package unnamed;

import java.util.Vector;

public final class ElementList {
    private Vector items;

    public ElementList() {
        this.items = new Vector();
    }

    /**
     * Copies references only; the indices still refer to slots in the source list.
     */
    public ElementList(ElementList elementList) {
        this.items = new Vector();
        for (int i = 0; i < elementList.items.size(); ++i) {
            this.items.addElement(elementList.items.elementAt(i));
        }
    }

    public final void add(final Element element) {
        if (element.index >= 0) {
            return;
        }
        element.index = this.items.size();
        this.items.addElement(element);
    }

    public final Vector getItems() {
        return this.items;
    }
}
