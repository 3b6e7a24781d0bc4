/*
 * Keeps an ordered, growable array of Widget references matched through hasId, which is used both
 * for name lookup and for finding an existing widget. add and insert first remove the last
 * matching entry and then place the item, so re-adding usually moves a widget instead of
 * duplicating it. Single removals go through removeAt, which calls onDestroy and then leaves the
 * entry in place when its deferDestroy flag is set. removeNamed and clear destroy and drop entries
 * without looking at that flag. A full array grows by growStep slots, and reset reallocates it at
 * the initial capacity.
 */
package com.evnenex.commons;

import com.evnenex.mtk.Widget;
import com.evnenex.util.CommonUtil;

public class ComponentList {

    
    /**
     * capacity is read again only by reset; growStep is the number of slots added each time the
     * array fills.
     */
    protected int capacity = 6;
    protected int growStep = 6;
    
    /**
     * Live entries occupy slots 0 to count-1 in list order; items.length may exceed count.
     */
    protected Widget[] items = null;
    protected int count = 0;


    public ComponentList() {
        this(6, 6);
    }

    public ComponentList(int capacity, int growStep) {
        this.growStep = growStep;
        this.capacity = capacity;
        items = new Widget[capacity];
    }


    public final void add(Widget item) {
        removeItem(item);
        
        // With the default sizes the seventh distinct add finds count 6 equal to items.length and
        // moves the entries into a 12-slot array.
        if (count == items.length) {
            Widget[] newItems = new Widget[count + growStep];
            System.arraycopy(items, 0, newItems, 0, count);
            items = newItems;
        }
        items[count] = item;
        count++;
    }


    /**
     * Requires 0 <= index <= count, which insert checks. When full, the first copy moves every
     * entry and the second rewrites slots index+1 to count with the tail shifted right; slot index
     * is then replaced by the new item.
     */
    private void insertRaw(Widget item, int index) {
        
        if (count == items.length) {
            Widget[] newItems = new Widget[count + growStep];
            System.arraycopy(items, 0, newItems, 0, count);
            System.arraycopy(items, index, newItems, index + 1, count - index);
            items = newItems;
        } else {
            // System.arraycopy treats overlapping ranges in one array as if copied through a
            // temporary array, so the right shift does not repeat values.
            System.arraycopy(items, index, items, index + 1, count - index);
        }
        items[index] = item;
        count++;
    }


    public final void insert(Widget item, int index) {
        // index equal to count appends. An out-of-range index is ignored without any signal. A
        // match removed from before index takes its slot with it, so index moves back by one.
        if ((index >= 0) && (index <= count)) {
            // removeItem returns a position even when removeAt kept a deferred widget, so
            // comparing counts decides whether a slot really vanished. Example: [A, B, C] with
            // insert(A, 2) removes A at 0, count falls to 2, index becomes 1 and the result is [B,
            // A, C].
            int oldCount = count;
            if ((removeItem(item) < index) && (count < oldCount))
                index--;
            insertRaw(item, index);
        }
    }


    /**
     * Returns the first entry in list order whose hasId accepts the name, or null when none does.
     */
    public final Widget findByName(String name) {
        for (int i = 0; i < count; i++) {
            if ((items[i] != null) && items[i].hasId(name))
                return items[i];
        }
        return null;
    }


    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public final Widget get(int index) {
        if ((index >= 0) && (index < count))
            return items[index];
        return null;
    }


    /**
     * Scans from the end, so with duplicates the last match is chosen. Returns its former index,
     * or -1 for a null item or no match.
     */
    public final int removeItem(Widget item) {
        
        if (item != null) {
            for (int i = count - 1; i >= 0; i--) {
                if ((items[i] != null) && items[i].hasId(item)) {
                    removeAt(i);
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Does no bounds check: index must be below count and the slot non-null. onDestroy runs before
     * the deferDestroy test, so a kept widget has still been told to destroy.
     */
    public final void removeAt(int index) {
        
        items[index].onDestroy();
        
        // a retained widget stays in the list
        if (items[index].deferDestroy == true)
            return;

        // Shifts the tail left by one and nulls the freed last slot; with count 4 and index 1,
        // entries 2 and 3 move to 1 and 2 and slot 3 is cleared.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
        
        CommonUtil.requestGc();
    }


    /**
     * Destroys and drops every entry matching any of the names and keeps the rest in order. The
     * replacement array has exactly the old count of slots, so the next add has to grow it.
     */
    public final void removeNamed(String[] names) {
        if (names == null)
            return;
        Widget[] newItems = new Widget[count];
        int newCount = 0;
        for (int i = 0; i < count; i++) {
            boolean remove = false;
            for (int j = 0; j < names.length; j++) {
                if ((items[i] != null) && items[i].hasId(names[j])) {
                    items[i].onDestroy();
                    remove = true;
                    break;
                }
            }
            if (!remove) {
                newItems[newCount] = items[i];
                newCount++;
            }
        }
        items = newItems;
        count = newCount;
        
        CommonUtil.requestGc();
    }


    /**
     * Returns a new array of exactly count references, so later changes to the list do not alter
     * it.
     */
    public final Widget[] toArray() {
        Widget[] arr = new Widget[count];
        System.arraycopy(items, 0, arr, 0, count);
        return arr;
    }


    public final int size() {
        return count;
    }


    /**
     * Entries are destroyed and nulled, but the array keeps its current length.
     */
    public final void clear() {
        for (int i = 0; i < count; i++) {
            if (items[i] != null) {
                items[i].onDestroy();
                items[i] = null;
            }
        }
        
        count = 0;
    }


    /**
     * Works like clear, then shrinks storage back to the constructor's capacity.
     */
    public final void reset() {
        clear();
        items = new Widget[capacity];
    }


}
