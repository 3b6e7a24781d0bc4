/*
 * Keeps the top-level widgets in an ordered list, paints them first to last so later entries draw
 * on top, and manages the widget trees beneath them. New widgets and children are inserted in
 * order of acNum and then layerNum, with modal top-level widgets appended at the end. Focus moves
 * along chains of focusedChild links: requestFocus applies the modal rules, focusChain focuses the
 * new chain root first, and the first widget of the old chain that is not kept is unfocused.
 * moveBy shifts widgets within their ranges and carries children and drag items along. A Hashtable
 * keeps ProtocolValue entries by id.
 */
package com.evnenex.mtk;

import com.evnenex.MessageProcessor;
import com.evnenex.commons.ComponentList;
import com.evnenex.mtk.control.LayoutControl;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.PagedListPanel;
import com.evnenex.mtk.control.ScrollLayout;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.util.BufferedLogger;
import com.evnenex.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UiManager2 extends ComponentList {

    private Logger logger = Logger.forClass(getClass());

    /**
     * Head of the current focus chain; getTopFocus, requestFocus and updateFocus follow
     * focusedChild links down from here.
     */
    public Widget focused = null;
    /**
     * Protocol id to ProtocolValue; putVariable skips null ids and values, which a Hashtable would
     * reject anyway.
     */
    private Hashtable protocols = new Hashtable();
    public Widget pressed = null;

    /**
     * Synchronized with moveBy on this instance, so a frame is never drawn while a move is half
     * applied. A null slot is logged and skipped and an invisible widget is skipped; an exception
     * ends the frame at that widget but does not propagate.
     */
    public final synchronized void paint(Graphics g) {
        try {
            for (int i = 0; i < this.count; i++) {
                if (this.items[i] == null) {
                    this.logger.debug("arrComponents  " + i + " is null");
                } else if ((this.items[i]).visible) {
                    this.items[i].paint(g);
                }
            }
        } catch (Exception e) {
            this.logger.debug(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Filters by isFocusable, not just visibility. The array is sized to all children and filled
     * from the front, so unused trailing slots stay null: three children where only the second
     * qualifies give [second, null, null]. Returns null when no child qualifies.
     */
    public final Widget[] getVisibleChildren(Widget component) {
        if (component == null || component.children == null)
            return null;
        int index = 0;
        Widget[] children = new Widget[component.children.size()];
        for (int i = 0; i < component.children.size(); i++) {
            Widget component0 = component.children.get(i);
            if (isFocusable(component0))
                children[index++] = component0;
        }
        return index == 0
                ? null
                : children;
    }

    /**
     * Lists the deepest navigable widgets under container, or under every top-level widget when
     * container is null; returns null rather than an empty array when none are found.
     */
    public final Widget[] getFocusableChildren(Widget container) {
        Vector vector = new Vector();
        if (container != null) {
            collectLeaves(container, vector);
        } else {
            collectAll(vector);
        }
        if (vector.size() > 0) {
            Widget component[] = new Widget[vector.size()];
            vector.copyInto(component);
            return component;
        } else {
            return null;
        }

    }


    /**
     * Unlike isFocusable, this checks navigable, not focusable. It returns true when component
     * itself qualifies, whether or not anything below it did, so a parent can tell that one of its
     * children was collected.
     */
    private boolean collectLeaves(Widget component, Vector vector) {
        if (component == null || !component.visible) return false;
        if (!component.visible || component.disabled || !component.navigable)
            return false;

        boolean hasFocusableChild = false;
        if (component.children != null && component.children.size() > 0) {
            for (int i = 0; i < component.children.size(); i++) {
                Widget component0 = component.children.get(i);
                if (collectLeaves(component0, vector)) {
                    hasFocusableChild = true;
                }
            }
        }
        // A widget is added only when none of its children qualified: a panel whose only navigable
        // child is B yields B, while a panel with no navigable children yields the panel itself.
        if (!hasFocusableChild) {
            vector.addElement(component);
        }
        return true;
    }


    /**
     * Walks the top-level widgets in index order, so leaves come out from bottom to top.
     */
    private void collectAll(Vector vector) {
        if (this.items == null || size() <= 0) return;
        for (int i = 0; i < size(); i++) {
            collectLeaves(items[i], vector);
        }
    }


    /**
     * The search starts from the last top-level widget, so the topmost match wins when ids repeat.
     */
    public final Widget findComponent(String id) {
        return searchIn(this, id);
    }

    /**
     * With a null container the whole tree is searched; otherwise the container itself is checked
     * before its descendants.
     */
    public final Widget findComponentIn(Widget container, String id) {
        if (container == null) {
            return findComponent(id);
        } else if (container.hasId(id)) {
            return container;
        } else {
            if (container.children != null) {
                return searchIn(container.children, id);
            } else {
                return null;
            }
        }
    }

    /**
     * Compares by identity and returns -1 for null or an absent widget; requestFocus uses it to
     * compare the stacking of modal roots, where a higher index lies above.
     */
    private int indexOf(Widget component) {
        if (component == null) return -1;
        for (int i = 0; i < this.count; i++) {
            if (component == items[i]) return i;
        }
        return -1;
    }

    /**
     * Searches from the back of each list and checks each widget before its subtree, so a later
     * sibling and its whole subtree are searched before an earlier sibling.
     */
    private Widget searchIn(ComponentList components, String id) {
        if (components == null || components.size() == 0)
            return null;
        for (int i = components.size() - 1; i >= 0; i--) {
            Widget component = null;
            if ((component = components.get(i)) != null) {
                if (component.hasId(id)) {
                    return component;
                }
                if (component.children != null) {
                    Widget target = searchIn(component.children, id);
                    if (target != null && target.hasId(id)) {
                        return target;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The first widget, and any modal widget, is appended. Otherwise the scan stops at the first
     * modal entry or at the first entry with a larger acNum, or with an equal acNum and a larger
     * layerNum, so equal keys go after existing ones. With entries (1,0), (2,0), (2,5) and a new
     * (2,3), index moves to 1, then to 2, then stops at 2, so the new widget lands between the
     * last two.
     */
    public final void addComponent(Widget component) {

        if (this.count == 0 || component.modal) {
            add(component);
            component.initLayout();
            component.onAttach();
        } else {

            int index = 0;
            for (int i = 0; i < this.count; i++) {
                if (get(i).modal) {
                    index = i;
                    break;
                }
                if (get(i).acNum > component.acNum
                        || (get(i).acNum == component.acNum && get(i).layerNum > component.layerNum)) {
                    index = i;
                    break;
                } else {
                    index = i + 1;
                }

            }

            // An index equal to count means no entry ranked above the new widget.
            if (index == this.count) {
                add(component);
            } else {
                insert(component, index);
            }
            // initLayout always runs before onAttach, on both branches.
            component.initLayout();
            component.onAttach();
        }
    }

    /**
     * Applies the same acNum and layerNum ordering as addComponent, without the modal rule. The
     * children list is created on the first insertion.
     */
    public static void addChild(Widget component, Widget child) {

        if (component.children != null) {

            int index = 0;
            for (int i = 0; i < component.children.size(); i++) {
                if ((component.children.get(i).acNum > child.acNum) ||
                        (component.children.get(i).acNum == child.acNum
                                && component.children.get(i).layerNum > child.layerNum)) {
                    index = i;
                    break;
                } else {
                    index = i + 1;
                }
            }

            if (index == component.children.size()) {
                component.children.add(child);
            } else {
                component.children.insert(child, index);
            }

        } else {
            component.children = new ComponentList();
            component.children.add(child);
        }

        // parent is assigned before parentX() and parentY() are read below.
        child.parent = component;

        // Relative coordinates become absolute once, here; later parent moves reach the child
        // through moveBy instead.
        if (child.relativePos) {
            child.x += child.parentX();
            child.y += child.parentY();
        }

        // relativeBounds shifts the child's clamping window for moveBy by the parent offset as
        // well.
        if (child.relativeBounds) {
            child.minX += child.parentX();
            child.minY += child.parentY();
        }

        // The child's layout and the parent's relayout run before onAttach, and onChildChanged comes
        // last.
        child.initLayout();
        // ScrollLayout is cast to call its own layoutItems; the three other container types use
        // the inherited call, and any other parent is not laid out again.
        if (component instanceof ScrollLayout) {
            ((ScrollLayout) component).layoutItems();
        } else if (component instanceof LayoutControl
                || component instanceof ListControl
                || component instanceof PagedListPanel) {
            component.layoutItems();
        }
        child.onAttach();
        component.onChildChanged(child);
    }

    /**
     * Does nothing when the parent has no children list.
     */
    private static void removeChild(Widget parent, Widget child) {

        if (parent == null || parent.children == null) {
            return;
        }

        // Layout containers lay out their items again after a removal.
        parent.children.removeItem(child);
        BufferedLogger.info("remove " + child.name);
        if (parent instanceof LayoutControl
                || parent instanceof ListControl
                || parent instanceof PagedListPanel) {
            parent.layoutItems();
        }
    }

    /**
     * A widget without a parent is removed from the top-level list; any other is removed from its
     * parent's children.
     */
    public final void removeComponent(Widget component) {

        if (component == null)
            return;

        if (component.parent == null) {
            BufferedLogger.info("remove " + component.name);
            removeItem(component);
            return;
        }

        removeChild(component.parent, component);

    }

    /**
     * Walks backward so removeAt, which shifts later entries, cannot make the loop skip one. Only
     * top-level names are tested, and the break removes each widget at most once even when several
     * prefixes match.
     */
    public final void removeByPrefix(String idPrefixes[]) {
        if (idPrefixes == null || idPrefixes.length < 1) return;
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.items[i] == null) continue;
            for (int j = 0; j < idPrefixes.length; j++) {
                if (this.items[i].name.startsWith(idPrefixes[j])) {
                    BufferedLogger.info("remove " + this.items[i].name);
                    removeAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Keeps each top-level widget whose hasId matches one of the ids and removes the rest, walking
     * backward for the same reason as removeByPrefix. A null or empty array returns early and
     * keeps everything, and the elapsed milliseconds are logged.
     */
    public final void removeExcept(String except[]) {
        if (except == null || except.length < 1)
            return;

        long time = System.currentTimeMillis();
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.items[i] != null) {
                boolean isExcept = false;
                for (int j = 0; j < except.length; j++) {
                    if (this.items[i].hasId(except[j])) {
                        isExcept = true;
                        break;
                    }
                }

                if (!isExcept) {
                    BufferedLogger.info("remove " + this.items[i].name);
                    removeAt(i);
                }
            }
        }

        BufferedLogger.info("removeTime=" + (System.currentTimeMillis() - time));
    }

    /**
     * Removal by name is handled by the children list; the three layout container types are then
     * laid out again.
     */
    public static void removeChildren(Widget component, String ids[]) {
        if (component.children != null) {
            component.children.removeNamed(ids);
            if (component instanceof LayoutControl
                    || component instanceof ListControl
                    || component instanceof PagedListPanel) {
                component.layoutItems();
            }
        }
    }

    /**
     * Drops the whole children list without any relayout.
     */
    public static void clearChildren(Widget component) {
        if (component.children != null) {
            component.children = null;
        }
    }

    /**
     * Acts only when the current visibility differs from value, so setActive(w, false) on a
     * visible widget calls hide() once and a second call does nothing.
     */
    public static void setActive(Widget component, boolean value) {
        if (component == null || component.visible == value) {
            return;
        }
        if (component.visible) {
            component.hide();
        } else {
            component.show();
        }
    }

    /**
     * value is the wanted enabled state: the method continues only when disabled equals value,
     * that is, when the widget is in the opposite state. setEnabled(w, true) on a disabled widget
     * calls enable(); on an enabled one it returns.
     */
    public static void setEnabled(Widget component, boolean value) {
        if (component == null || component.disabled != value)
            return;

        if (component.disabled) {
            component.enable();
        } else {
            component.disable();
        }
    }

    /**
     * Disabled widgets are left unchanged; otherwise select() or unselect() is called only when
     * the state differs from value.
     */
    public static void setSelected(Widget component, boolean value) {
        if (component == null || component.disabled || component.selected == value)
            return;

        if (component.selected) {
            component.unselect();
        } else {
            component.select();
        }
    }

    /**
     * Descends focusedChild links while they are focusable and stops at the first one that is not,
     * even if a widget deeper down is focusable; returns null when nothing holds focus.
     */
    public final Widget getTopFocus() {
        if (this.focused == null) return null;
        Widget top = this.focused;
        while (true) {
            if (isFocusable(top.focusedChild)) {
                top = top.focusedChild;
            } else {
                break;
            }
        }
        return top;
    }

    /**
     * Converted to a delta, so moveBy's clamping may leave the widget short of (x, y). component
     * must not be null here.
     */
    public final void moveTo(Widget component, int x, int y) {
        moveBy(component, x - component.x, y - component.y);
    }

    /**
     * For each axis a negative range means unbounded and zero means fixed; a positive range clamps
     * the position into [min, min + range]. With x 10, minX 0, rangeX 20 and incX 15, targetX is
     * min(25, 20) = 20, so the offset is 10.
     */
    public final synchronized void moveBy(Widget component, int incX, int incY) {
        if (component == null)
            return;
        int xOffset = 0, yOffset = 0;
        if (incX != 0) {
            if (component.rangeX < 0) {
                xOffset = incX;
            } else if (component.rangeX != 0) {
                int targetX = 0;
                if (incX < 0) {
                    targetX = Math.max(component.x + incX,
                            component.minX);
                } else {
                    targetX = Math.min(component.x + incX,
                            component.minX + component.rangeX);
                }
                if (component.x != targetX) {
                    xOffset = targetX - component.x;
                }
            }
        }
        if (incY != 0) {
            if (component.rangeY < 0) {
                yOffset = incY;
            } else if (component.rangeY != 0) {
                int targetY = 0;
                if (incY < 0) {
                    targetY = Math.max(component.y + incY,
                            component.minY);
                } else {
                    targetY = Math.min(component.y + incY,
                            component.minY + component.rangeY);
                }
                if (component.y != targetY) {
                    yOffset = targetY - component.y;
                }
            }
        }

        // When clamping leaves both offsets at zero, nothing moves and no refreshLayout runs.
        if (xOffset != 0 || yOffset != 0) {
            component.x += xOffset;
            component.y += yOffset;
            component.refreshLayout();
            if (component.children != null) {
                Widget comp = null;
                for (int i = 0; i < component.children.size(); i++) {
                    // fixed children keep their coordinates but still get
                    // refreshLayout().
                    if (!(comp = component.children.get(i)).fixed) {
                        // Children receive the offset actually applied, not the one requested, and
                        // each is clamped against its own range.
                        moveBy(comp, xOffset, yOffset);
                        // The child's window is shifted after its own move, so that move is
                        // clamped against the old window.
                        if (comp.relativeBounds) {
                            comp.minX += xOffset;
                            comp.minY += yOffset;
                        }
                    } else {
                        comp.refreshLayout();
                    }
                }

            }

            // The drag item follows by the same applied offset.
            if (component.dragItem != null) {
                moveBy(component.dragItem,
                        xOffset,
                        yOffset);
            }
        }

    }

    /**
     * Key codes 2 and 1 pick candidates below and above the source centre, 4 and 8 pick those to
     * the left and right, comparing x + centerOffsetX and y + centerOffsetY. Entries of the
     * caller's array are set to null as they are discarded. Any other code filters nothing, so the
     * nearest candidate is returned from all of them, the source itself included.
     */
    public static Widget findNearest(int keyEvent, Widget source,
                                     Widget candidates[]) {
        if (source == null || candidates == null)
            return null;
        int target = -1;
        int minDis = -1;
        boolean findDir = false;

        // First pass: findDir is set when some candidate lies exactly on the source's axis in the
        // chosen direction.
        loop1:
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] == null) {
                continue;
            }

            switch (keyEvent) {
                case 2:
                    if (source.x + source.centerOffsetX == candidates[i].x + candidates[i].centerOffsetX && source.y + source.centerOffsetY < candidates[i].y + candidates[i].centerOffsetY) {
                        findDir = true;
                        break loop1;
                    }
                    break;

                case 1:
                    if (source.x + source.centerOffsetX == candidates[i].x + candidates[i].centerOffsetX && source.y + source.centerOffsetY > candidates[i].y + candidates[i].centerOffsetY) {
                        findDir = true;
                        break loop1;
                    }
                    break;

                case 4:
                    if (source.y + source.centerOffsetY == candidates[i].y + candidates[i].centerOffsetY && source.x + source.centerOffsetX > candidates[i].x + candidates[i].centerOffsetX) {
                        findDir = true;
                        break loop1;
                    }
                    break;

                case 8:
                    if (source.y + source.centerOffsetY == candidates[i].y + candidates[i].centerOffsetY && source.x + source.centerOffsetX < candidates[i].x + candidates[i].centerOffsetX) {
                        findDir = true;
                        break loop1;
                    }
                    break;
            }
        }

        // Second pass: drops candidates that are not strictly in the chosen direction and, when
        // findDir is set, those off the axis. With source (50,50), key 8, A at (100,50) and B at
        // (60,70), B is dropped because A is aligned, even though B is nearer.
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] == null) {
                continue;
            }

            switch (keyEvent) {
                case 2:
                    if (findDir) {
                        if (source.x + source.centerOffsetX != candidates[i].x + candidates[i].centerOffsetX) {
                            candidates[i] = null;
                            continue;
                        }
                    }
                    if (source.y + source.centerOffsetY >= candidates[i].y + candidates[i].centerOffsetY) {
                        candidates[i] = null;
                    }
                    break;

                case 1:
                    if (findDir) {
                        if (source.x + source.centerOffsetX != candidates[i].x + candidates[i].centerOffsetX) {
                            candidates[i] = null;
                            continue;
                        }
                    }
                    if (source.y + source.centerOffsetY <= candidates[i].y + candidates[i].centerOffsetY) {
                        candidates[i] = null;
                    }
                    break;

                case 4:
                    if (findDir) {
                        if (source.y + source.centerOffsetY != candidates[i].y + candidates[i].centerOffsetY) {
                            candidates[i] = null;
                            continue;
                        }
                    }
                    if (source.x + source.centerOffsetX <= candidates[i].x + candidates[i].centerOffsetX) {
                        candidates[i] = null;
                    }
                    break;

                case 8:
                    if (findDir) {
                        if (source.y + source.centerOffsetY != candidates[i].y + candidates[i].centerOffsetY) {
                            candidates[i] = null;
                            continue;
                        }
                    }
                    if (source.x + source.centerOffsetX >= candidates[i].x + candidates[i].centerOffsetX) {
                        candidates[i] = null;
                    }
                    break;
            }
        }

        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] == null) {
                continue;
            }

            // Squared distance gives the same order as the real distance, so no square root is
            // needed.
            int dis = (source.x + source.centerOffsetX - candidates[i].x - candidates[i].centerOffsetX) * (source.x + source.centerOffsetX - candidates[i].x - candidates[i].centerOffsetX)
                    + (source.y + source.centerOffsetY - candidates[i].y - candidates[i].centerOffsetY)
                    * (source.y + source.centerOffsetY - candidates[i].y - candidates[i].centerOffsetY);

            // A strict less-than keeps the earlier candidate when distances tie.
            if (minDis < 0) {
                minDis = dis;
                target = i;
            } else if (dis < minDis) {
                minDis = dis;
                target = i;
            }

        }

        if (target >= 0) {
            return candidates[target];
        }
        return null;
    }

    /**
     * Does nothing unless the target and every ancestor are focusable.
     */
    public final void requestFocus(Widget target) {
        if (target == null)
            return;
        if (!isFocusable(target)) return;

        Widget top = target;
        while (top.parent != null) {
            if (!isFocusable(top = top.parent)) {
                return;
            }
        }
        // Without a current focus the topmost focusable top-level widget acts as the gate: if it
        // is modal, a target under another root must itself have a modal root placed no lower.
        if (this.focused == null) {
            if (this.count > 0) {
                Widget w = null;
                for (int i = this.count - 1; i >= 0; i--) {
                    if (isFocusable(items[i])) {
                        w = items[i];
                        break;
                    }
                }

                if (w != null && w.modal) {
                    top = target;
                    while (top.parent != null) {
                        top = top.parent;
                    }
                    if (w != top) {
                        if (!top.modal) {
                            return;
                        }
                        if (indexOf(top) < indexOf(w))
                            return;
                    }
                }
            }
        } else if (this.focused.modal && isFocusable(this.focused)) {
            top = target;
            while (top.parent != null) {
                top = top.parent;
            }
            if (!top.modal) {
                return;
            }

            if (indexOf(top) < indexOf(this.focused)) {
                return;
            }
        }

        // Collects the old chain from focused down through focusedChild, so an order such as A, B,
        // C runs from root to leaf.
        Vector vector = new Vector();
        if (this.focused != null) {
            vector.addElement(this.focused);
            top = this.focused;
            while (top.focusedChild != null) {
                top = top.focusedChild;
                vector.addElement(top);

            }
        }

        // A target already on the chain is left as it is.
        if (vector.contains(target)) {
            return;
        }

        // focusChain removes the widgets that stay focused, so element 0 is the shallowest old
        // widget being dropped: with old chain A, B, C and target D under A, A is kept, D is
        // focused and B is unfocused.
        if (focusChain(target.parent,
                target, vector)) {
            if (vector.size() > 0)
                ((Widget) vector.elementAt(0)).unfocus();
        }
        vector.removeAllElements();
    }

    /**
     * Focuses {@code cur} and its ancestors that are not already in the old
     * focus chain, removing those that are from {@code vector}.
     */
    private boolean focusChain(Widget parent, Widget cur, Vector vector) {
        // Recurses to the root before calling requestFocus(), so ancestors are focused before
        // descendants. A non-focusable ancestor stops the chain before anything is focused.
        boolean needFocus = true;
        if (vector.contains(cur)) {
            vector.removeElement(cur);
            needFocus = false;
        }
        if (parent != null) {
            if (!isFocusable(parent)) {
                return false;
            }
            if (!focusChain(parent.parent, parent, vector)) {
                return false;
            }
        }
        if (needFocus) {
            cur.requestFocus();
        }
        return true;
    }

    /**
     * With no focus, the walk starts from the topmost focusable top-level widget. With a focused
     * modal widget that is no longer the topmost focusable one, the walk restarts from the topmost
     * one; otherwise it runs down again from the focused widget. If no top-level widget is
     * focusable, nothing happens.
     */
    public final void updateFocus() {
        if (this.focused == null) {
            refocusFrom(null);
            return;
        }
        Widget focusable = null;
        for (int i = size() - 1; i >= 0; i--) {
            if (isFocusable(get(i))) {
                focusable = get(i);
                break;
            }
        }

        if (focusable != null) {
            if (focusable != this.focused) {
                if (this.focused.modal) {
                    refocusFrom(focusable);
                    return;
                }
            }
            refocusFrom(this.focused);
        }
    }

    /**
     * A widget is focusable only when non-null, visible, enabled and flagged focusable.
     */
    private static boolean isFocusable(Widget comp) {
        if (comp == null || !comp.visible || comp.disabled || !comp.focusable)
            return false;
        return true;
    }

    /**
     * Follows an existing focusedChild first, without checking isFocusable, requesting focus where
     * it is missing. A PagedListPanel with no focusedChild ends the walk. Otherwise a child is
     * picked, the last focusable one at top level but the first focusable one inside a widget, is
     * focused, and the walk continues until no child qualifies.
     */
    private void refocusFrom(Widget comp) {
        try {

            if (comp != null) {

                if (comp.focusedChild != null) {
                    if (!comp.focusedChild.isFocused()) {

                        comp.focusedChild.requestFocus();
                    }
                    refocusFrom(comp.focusedChild);
                    return;
                } else if (comp instanceof PagedListPanel) {
                    return;
                }
            }

            Widget child = null;

            ComponentList children = null;
            if (comp == null) {
                children = this;
            } else {
                children = comp.children;
            }
            if (children != null) {
                if (comp == null) {
                    for (int i = children.size() - 1; i >= 0; i--) {
                        if (isFocusable(children.get(i))) {
                            child = children.get(i);
                            break;
                        }
                    }

                } else {
                    for (int i = 0; i < children.size(); i++) {
                        if (isFocusable(children.get(i))) {
                            child = children.get(i);
                            break;
                        }
                    }
                }
            }

            if (child != null) {

                child.requestFocus();

                refocusFrom(child);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void putVariable(String pid, ProtocolValue value) {
        if (pid != null && value != null)
            this.protocols.put(pid, value);
    }

    public final void removeProtocol(String pid) {
        this.protocols.remove(pid);
    }

    public final ProtocolValue findValue(String pid) {
        return (ProtocolValue) this.protocols.get(pid);
    }

    /**
     * A null component clears every entry; otherwise only entries whose keyName equals component
     * are removed. findValue cannot return null here because pid comes from the table's own keys.
     */
    public final void removeProtocolsFor(String component) {
        if (component == null) {
            this.protocols.clear();
            return;
        }
        Enumeration en = protocols.keys();
        while (en.hasMoreElements()) {
            String pid = (String) en.nextElement();
            ProtocolValue pv = null;
            if ((pv = findValue(pid)).keyName != null && pv.keyName.equals(component)) {
                removeProtocol(pid);
            }
        }
    }

}
