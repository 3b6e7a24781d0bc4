package com.evnenex.mtk.control;

/**
 * Scroll state a container exposes to the ScrollBar among its children. ScrollBar passes its
 * orientation as axis (0 vertical); implementers that scroll along one axis only ignore it. A
 * negative delta in onScroll moves further into the content.
 */
public interface ScrollCallbacks {
   int getScrollOffset(int axis);

   int getScrollRange(int axis);

   int getViewportExtent(int axis);

   void pageUp(int axis);

   void pageDown(int axis);

   void onScroll(int axis, int delta);
}
