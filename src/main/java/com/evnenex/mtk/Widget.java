package com.evnenex.mtk;

import com.evnenex.GameScreen;
import com.evnenex.MainMIDlet;
import com.evnenex.commons.ComponentList;
import com.evnenex.commons.GameSettings;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.mtk.control.LayoutControl;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.ScrollLayout;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Widget
{
	/// <summary>
	/// the small-size System font, same as (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	/// </summary>
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);


	/// <summary>
	/// the medium-size System font, same as (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
	/// </summary>
	public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);


	/// <summary>
	/// the large-size System font, same as (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	/// </summary>
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	
	private Logger log = Logger.forClass(getClass());
	

	/// <summary>
	/// name of the widget
	/// </summary>
	public String name = "";


	/// <summary>
	/// tip text of the widget
	/// </summary>
	public String tipText = null;


	/// <summary>
	/// the type of the widget
	/// </summary>
	public int type = 0;


	/// <summary>
	/// the extension object (user defined)
	/// </summary>
	public Object data = null;
	
	
	/**
	 * 帮助文本
	 */
	public String helpText = null;


	/// <summary>
	/// rank
	/// </summary>
	public int rank = 0;


	/// <summary>
	/// Group Number
	/// </summary>
	public int group = -1;
    

	/// <summary>
	/// Priority Number
	/// </summary>
	public int priority = 0;


	/// <summary>
	/// auto-focusable
	/// </summary>
	public boolean focusable = true;
    

    /// <summary>
    /// clip enabled
    /// </summary>
    public boolean clipping = true;


    /// <summary>
    /// resizable
    /// </summary>
    public boolean resizable = true;


    	/// <summary>
	/// whether the component is in focus.
	/// </summary>
	protected boolean focused = false;

    /// <summary>
    /// whether the component is locked focus
    /// </summary>
    private boolean focusLocked = false;


	/// <summary>
	/// whether the component is visible.
	/// </summary>
	public boolean visible = true;


	/// <summary>
	/// whether the component is disabled.
	/// </summary>
	public boolean disabled = false;


	/**
	 * only enabled children take part in the layout and key navigation of List and Layout controls.
	 */
	public boolean enabled = true;


	/// <summary>
	/// 是否屏蔽组件各种事件
	/// </summary>
	public boolean blocked = false;


	/**
	 * 延迟销毁标志位;
	 */
	public boolean deferDestroy = false;


	/// <summary>
	/// the state of the component
	/// </summary>
	protected byte state = 0;


	/// <summary>
	/// whether the component is selected.
	/// </summary>
	public boolean selected = false;


	/// <summary>
	/// whether the component is dirty.
	/// </summary>
	public boolean dirty = false;


	public boolean fixed = false;


	/**
	 * 是否执行destroy脚本事件;
	 */
	private boolean callDestroy = true;


	/// <summary>
	/// x coordinate of the component.
	/// </summary>
	public int x;


	/// <summary>
	/// y coordinate of the component.
	/// </summary>
	public int y;


	/// <summary>
	/// fill to the width of the parent
	/// </summary>
	public boolean fillWidth = true;


	/// <summary>
	/// whether the bounds flag of this control.
	/// </summary>
	public boolean useBounds = true;


	/// <summary>
	/// width of the component.
	/// </summary>
	public int width;


	/// <summary>
	/// height of the component.
	/// </summary>
	public int height;


	/// <summary>
	/// preferred width of the component.
	/// </summary>
	public int prefWidth;


	/// <summary>
	/// preferred height of the component.
	/// </summary>
	public int prefHeight;


	/// <summary>
	/// the navigation support of the component
	/// </summary>
	public boolean navigable = false;


	/// <summary>
	/// horizontal grid size
	/// </summary>
	public int gridX = 0;


	/// <summary>
	/// vertical grid size
	/// </summary>
	public int gridY = 0;


	/// <summary>
	/// Left-top boundary for dragging
	/// </summary>
	public int minX = 0, minY = 0;


	/// <summary>
	/// the width of the spanning area
	/// </summary>
	public int rangeX = -1;


	/// <summary>
	/// the height of the spanning area
	/// </summary>
	public int rangeY = -1;
    

    /// <summary>
    /// clipping status info
    /// </summary>
    public boolean clipped = false;
    

    /// <summary>
    /// scrolled status info
    /// </summary>
    public boolean scrolled = false;


	/// <summary>
	/// the padding of the component.
	/// </summary>
	public int paddingLeft = 0;


    /// <summary>
	/// the padding of the component.
	/// </summary>
	public int paddingRight = 0;


    /// <summary>
	/// the padding of the component.
	/// </summary>
	public int paddingTop = 0;


    /// <summary>
	/// the padding of the component.
	/// </summary>
	public int paddingBottom = 0;


	/// <summary>
	/// the internal bounds of the component.
	/// </summary>
	protected int[] frameRect = null;


	/// <summary>
	/// computed absolute bounded
	/// </summary>
	protected int[] boundsRect = null;


	/// <summary>
	/// the hitting area of the component, relative to its position.
	/// </summary>
	public int[] margin = null;


    	/// <summary>
	/// computed absolute hitting area
	/// </summary>
	protected int[] hitRect = null;


    /// horizontal alignment: LEFT, HCENTER, RIGHT <br>
    /// vertical alignment: TOP, VCENTER, BOTTOM <br>
    public static byte ALIGN_NONE = 0;
    public static byte ALIGN_LEFT = 1;
    public static byte ALIGN_HCENTER = 2;
    public static byte ALIGN_RIGHT = 3;
    public static byte ALIGN_TOP = 4;
    public static byte ALIGN_VCENTER = 5;
    public static byte ALIGN_BOTTOM = 6;


	/// <summary>
	/// the vertical alignment of the component.
	/// </summary>
	public byte vAlign = ALIGN_NONE;


    /// <summary>
    /// the horizontal alignment
    /// </summary>
    public byte hAlign = ALIGN_NONE;
    

	/// <summary>
	/// whether the flag of using parent`s frame.
	/// </summary>
	public boolean usePadding = false;


	/// <summary>
	/// the parts array of the component.
	/// </summary>
	protected SpriteFrame[] parts = null;


	/// <summary>
	/// the count of parts of the component.
	/// </summary>
	private int partCount = 0;


	/**
	 * 每次扩容的步长长度;
	 */
	private int growth = 4;


	/**
	 * 属性值列表
	 */
	public Vector attributes = null;


	/// <summary>
	/// the state scripts of the component
	/// </summary>
	public Hashtable scripts = null;


	/**
	 * 引用资源的数量;
	 */
	public int resourceCount;
	
	/**
	 * animation flag
	 */
	public boolean animating = false;
	
	
	/**
	 * 是否总是把焦点组件排列在最后；
	 */
	public boolean focusLast = true;


	/**
	 * background color
	 */
	public int fillColor = -1; 


	/**
	 * border color
	 */
	public int borderColor = -1;
	

	/**
	 * border width
	 */
	public short borderWidth = 1;
	
	
	/**
	 * 标记是否已经注册了;
	 */
	public boolean registered = false;


	/// <summary>
	/// the children of the component
	/// </summary>
	public ComponentList children = null;
	
	
	/// <summary>
	/// the parent of the component.
	/// </summary>
	public Widget parent = null;


	/// <summary>
	/// the focus child of the component
	/// </summary>
	public Widget focusedChild = null;
    

    /// <summary>
    /// allow to pick or not
    /// </summary>
    public boolean pickable = false;


    /// <summary>
    /// the dragging item
    /// </summary>
    public Widget dragItem = null;


    /// <summary>
    /// the current target
    /// </summary>
    public Widget dropTarget = null;


	/// <summary>
    /// the original owner if dragged by another
    /// </summary>
    public Widget dragOwner = null;
    
    
    /**
     * Grab offset from the widget's top-left corner, set on pointer press and cleared on release.
     */
    private int pointerOffsetX;
    private int pointerOffsetY;

    /**
	 *  标记当前控件是否还未绘制过;
	 */
	boolean firstPaint = true;


	/**
	 * 标记当前控件是否被初始化过
	 */
	boolean created = false;
	
	
	/**
	 * 确认条按钮默认文本
	 */
	public String okLabel = "确定";
	
	
	/**
	 * 取消条按钮默认文本
	 */
	public String cancelLabel = "取消";
	
	
	/**
	 * 标题文本
	 */
	public String titleText = null;
	
	
	/**
	 * 延时
	 */
	public long delayMs = 1500;
	
	
	/**
	 * 文本颜色
	 */
	public int textColor = 0xFFFFE1;
    
	
	public int offsetX = 0;
	
	
	public int offsetY = 0;


	/**
	 * "Use the explicit inset" text alignment of TextInput and ToggleText; outside 0..6.
	 */
	public static byte ALIGN_OFFSET = 7;


	/**
	 * modal widgets stay on top and keep the focus; acNum and layerNum order the top-level list.
	 */
	public boolean modal = false;
	public int acNum = 0;
	public int layerNum = 0;


	/**
	 * offset of the point findNearest measures from.
	 */
	public int centerOffsetX = 0, centerOffsetY = 0;


	/**
	 * x/y are relative to the parent until the widget is added; relativeBounds makes minX/minY
	 * follow the parent.
	 */
	public boolean relativePos = false;
	public boolean relativeBounds = false;


	/**
	 * how a page applies this widget: 0 add, 1 delete, 2 update, 3 replace, 4 apply styles.
	 */
	public byte updateMode = 0;
	public String parentName = null;
	public Widget popup = null;
	public boolean pendingFocus = false;
	public int row = 0, column = 0;
	public String text = null;
	public String description = null;


	/**
	 * tooltip colors, drawn by GameScreen with tipText.
	 */
	public int tipBgColor = 0xFFFFE1;
	public int tipBorderColor = 0;
	public int tipTextColor = 0;


	/**
	 * properties the page parsers store and nothing else reads.
	 */
	public int pivotX = 0, pivotY = 0, spacingX = 0, spacingY = 0, posX = 0, posY = 0;
	public int marginLeft = 0, marginTop = 0, marginRight = 0, marginBottom = 0;
	public int minWidth = 0, minHeight = 0, maxWidth = -1, maxHeight = -1;
	public int color = 0, bgColor = 0, subWidth = 0, subHeight = 0, itemHeight = -1, maxPageItems = -1;
	public short playTimes = 1;
	public boolean drawBorder = true, clickable = true, showBorder = true, widthAutofit = true;
	public boolean scrollable, transparent, highlighted, outlined, relativeToParent, relativeSize, cached, locked;
	public boolean gradient, itemPageMode, heightAutofit, shortcut, subVisible, relativeMargin;
	public boolean subBackgroundVisible, keepAlive, percentLayout;
	public int[] extraInts = null, itemStyles = null;
	
	

	public Widget(String name)
	{
		this.name = name;
		if ("en_US".startsWith("en"))
		{
			okLabel = "Confirm";
			cancelLabel = "Cancel";
		}
	}
	
	public static UiManager2 getManager()
	{
		return GameScreen.getEngine();
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setChecked(boolean checked)
	{
	}

	public final boolean hasPendingFocus()
	{
		return pendingFocus;
	}

	public final void clearPendingFocus()
	{
		pendingFocus = false;
	}

	public void commit()
	{
	}

	public final boolean isEnabled()
	{
		return !disabled;
	}

	public void requestRepaint()
	{
	}

	// 销毁时，是否执行destroy控件事件;
	public final void setCallDestroy(boolean destory)
	{
		this.callDestroy = destory;
	}
	
	public final boolean hasChildren()
	{
		if (this.children != null && this.children.size() > 0)
			return true;
		
		return false;
	}

	public final boolean hasBounds()
	{
		// computeBounds can leave boundsRect null. paint and refreshLayout treat that as not on
		// screen.
		if (boundsRect != null)
			return true;
		
		return false;
	}

	public void refreshLayout()
	{
		// Compares whether bounds exist before and after: losing them posts onMoveOut, gaining
		// them posts onMoveIn. resetBounds must follow computeBounds so that parts recompute their
		// clips against the new bounds.
		boolean flag = this.hasBounds();
		
		this.computeBounds();
		this.resetBounds();
		if (flag && this.boundsRect == null)
		{
			this.fireEvent("onMoveOut");
		}
		else if (!flag && this.boundsRect != null)
		{
			this.fireEvent("onMoveIn");
		}
	}
	
	public final void computeBounds()
	{
		// frameRect is the inner area after padding, and children with usePadding clip to it.
		// boundsRect is the outer area, clipped to the parent's bounds or frame. The parent's
		// rectangles must be computed before the child's.
		int[] parentBoundes = null;

		if (useBounds)
		{
			// 有使用边界，则以自己的边界为主
			frameRect = new int[] { x + paddingLeft, y + paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom };
		}
		else
		{
			// 没有使用边界，则以全屏为主
			frameRect = new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight };
		}

		if (parent == null)
		{
			if (useBounds)
			{
				boundsRect = new int[] { x, y, width, height };
			}
			else
			{
				boundsRect = new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight };
			}
		}
		else
		{
			if (usePadding)
				parentBoundes = parent.frameRect;
			else
				parentBoundes = parent.boundsRect;
			
			if (useBounds)
			{
				frameRect = CommonUtil.intersect(frameRect, parentBoundes);
			}
			else
			{
				// 不使用自身边界时，以父边界为边界;
				frameRect = parentBoundes;
			}

			if (useBounds)
			{
				boundsRect = new int[] { x, y, width, height };
				boundsRect = CommonUtil.intersect(boundsRect, parentBoundes);
			}
			else
			{
				// This shares the parent's array, so these rectangles must be replaced, never
				// edited in place.
				boundsRect = parentBoundes;
			}
		}

		if (margin == null)
		{
			if (boundsRect != null)
			{
				hitRect = new int[4];
				// A copy, so later changes to hitRect do not touch boundsRect.
				System.arraycopy(boundsRect, 0, hitRect, 0, 4);
			}
			else
			{
				hitRect = null;
			}
		}
		else
		{
			if (boundsRect != null)
			{
				if (parent == null)
				{
					if (useBounds)
					{
						// margin is relative to the widget position. Example: x 100, y 50 and
						// margin {4,4,20,20} give a hit area {104,54,20,20}.
						hitRect = new int[] { x + margin[0], y + margin[1], margin[2], margin[3] };
					}
					else
					{
						hitRect = new int[] { 0, 0, GameSettings.screenWidth, GameSettings.screenHeight };
					}
				}
				else
				{
					if (useBounds)
					{
						hitRect = new int[] { x + margin[0], y + margin[1], margin[2], margin[3] };
						hitRect = CommonUtil.intersect(hitRect, parentBoundes);
					}
					else
					{
						hitRect = parentBoundes;
					}
				}
			}
			else
			{
				hitRect = null;
			}
		}
	}

	
	public void initLayout()
	{
		// Alignment is applied once. Each axis resets to ALIGN_NONE afterwards, so later moves are
		// not pulled back. Example: parent x 10, width 100 and paddingRight 6 with a child of width 30
		// on ALIGN_RIGHT give x 74. Without a parent, ALIGN_HCENTER on a 240-wide screen with
		// width 40 gives x 100.
		if (hAlign != ALIGN_NONE)
		{
			if (parent == null)
			{
				if (hAlign == ALIGN_LEFT)
					this.x = 0;
				else if (hAlign == ALIGN_HCENTER)
					this.x = (GameSettings.screenWidth - this.width) / 2;
				else if (hAlign == ALIGN_RIGHT)
					this.x = GameSettings.screenWidth - this.width;
			}
			else
			{
				if (hAlign == ALIGN_LEFT)
					this.x = parent.x + parent.paddingLeft;
				else if (hAlign == ALIGN_HCENTER)
					this.x = parent.x + parent.paddingLeft + (parent.width - parent.paddingLeft - parent.paddingRight - this.width) / 2;
				else if (hAlign == ALIGN_RIGHT)
					this.x = parent.x + parent.width - parent.paddingRight - this.width;
			}
			
			this.hAlign = ALIGN_NONE;
		}
		
		if (vAlign != ALIGN_NONE)
		{
			if (parent == null)
			{
				if (vAlign == ALIGN_TOP)
					this.y = 0;
				else if (vAlign == ALIGN_VCENTER)
					this.y = (GameSettings.screenHeight - this.height) / 2;
				else if (vAlign == ALIGN_BOTTOM)
					this.y = GameSettings.screenHeight - this.height;
			}
			else
			{
				if (vAlign == ALIGN_TOP)
					this.y = parent.y + parent.paddingTop;
				else if (vAlign == ALIGN_VCENTER)
					this.y = parent.y + parent.paddingTop + (parent.height - parent.paddingTop - parent.paddingBottom - this.height) / 2;
				else if (vAlign == ALIGN_BOTTOM)
					this.y = parent.y + parent.height - parent.paddingBottom - this.height;
			}
			
			this.vAlign = ALIGN_NONE;
		}
		
		// Bounds follow the new position at once.
		this.computeBounds();
	}
	

	/**
	 * to paint the component on the client enviroment.
	 * 
	 * @param g : Graphics:paint device.
	 */
	public void paint(Graphics g)
	{
		try
		{
			if (!visible || state == (byte) -1)
				return;
			
			// The stroke goes back to solid so that a part's stroke style does not carry over from
			// the last widget painted.
			g.setStrokeStyle(0);

			// 还没执行过onMoveOut事件;
			if (boundsRect != null)
			{
				// The first paint with bounds posts onShow through show(). hide() sets firstPaint
				// again, so the next showing posts it again.
				if (firstPaint)
				{
					show();
					firstPaint = false;
				}
				
				// 背景或边框;
				if (fillColor >= 0 || borderColor >= 0)
				{
					g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
					if (borderColor >= 0 && borderWidth > 0)
					{
						g.setColor(borderColor);
						if (borderWidth == 1)
						{
							// drawRect covers width+1 by height+1 pixels, so one is taken off to
							// stay inside boundsRect.
							g.drawRect(boundsRect[0], boundsRect[1], boundsRect[2]-1, boundsRect[3]-1);
						}
						else if (fillColor < 0)
						{
							for (int i = 0; i < borderWidth; i ++)
								g.drawRect(boundsRect[0]+i, boundsRect[1]+i, boundsRect[2]-(i*2)-1, boundsRect[3]-(i*2)-1);
						}
						else
						{
							// With a fill, a thick border is drawn by filling the whole area in
							// the border color and letting the inset fill below cover the middle.
							g.fillRect(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
						}
					}
					
					if (fillColor >= 0)
					{
						g.setColor(fillColor);
						// Example: bounds {0,0,50,20} with borderWidth 3 fill {3,3,44,14}, leaving
						// a 3-pixel border.
						if (borderColor >= 0 && borderWidth > 0)
							g.fillRect(boundsRect[0]+borderWidth, boundsRect[1]+borderWidth, boundsRect[2]-borderWidth*2, boundsRect[3]-borderWidth*2);
						else
							g.fillRect(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
					}
				}
				
				if (parts != null)
				{
					// addPart keeps parts in ascending z order, so later parts draw over
					// earlier ones.
					for (int i = 0; i < partCount; i++)
					{
						// frameMap is indexed by state, which refresh keeps in 0..3 and
						// which is never -1 here because of the early return. A negative frame
						// index hides the part in that state.
						byte index;
						// 如果-1则表示当前状态忽略该SpriteFrame
						if ((index = parts[i].frameMap[state]) < 0)
							continue;
	
						if (parts[i].visibleFlags != null)
						{
							// 如果不可见,则忽略该SpriteFrame
							if (!parts[i].visibleFlags[index])
								continue;
						}
	
						// 类型小于8的为图元，8和9为图片
						if (parts[i].type < 8)
						{
							// Primitive parts take their color from slotValues. Without
							// slotValues, or with a negative color, the part is not drawn in this
							// state.
							if (parts[i].slotValues != null)
							{
								if (parts[i].slotValues[index] < 0)
									continue;
							}
							else
							{
								continue;
							}
	
							// LINE, TEXT, RECT, FILL, ROUNDRECT, FILLROUNDRECT, OUTLINED TEXT
							if (parts[i].extraValues == null)
							{
								if (parts[i].type == 0)
								{
									// A line clips to the whole widget bounds. This shares the
									// boundsRect array, so it must be replaced, never changed in
									// place.
									parts[i].extraValues = this.boundsRect;
								}
								else if (parts[i].type == 1)
								{
									int offsetX = 0, offsetY = 0;

									// 以字体中间为基准
									if ((parts[i].anchor & Graphics.VCENTER) == Graphics.VCENTER)
									{
										// drawString does not accept VCENTER, so the anchor is
										// turned into TOP and the part's y moves up
										// by half the height. Clearing the VCENTER bit makes this
										// shift happen only once, even after resetBounds clears
										// extraValues. Example: height 12 and y 30 give
										// y 24.
										parts[i].anchor = (parts[i].anchor & ~Graphics.VCENTER) | Graphics.TOP;
										parts[i].y += (-parts[i].height >>1);
									}
									// 以字体底部为基准
									else if ((parts[i].anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
									{
										offsetY = -parts[i].height;
									}

									if ((parts[i].anchor & Graphics.HCENTER) == Graphics.HCENTER)
									{
										offsetX = -parts[i].width >>1;
									}
									else if ((parts[i].anchor & Graphics.RIGHT) == Graphics.RIGHT)
									{
										offsetX = -parts[i].width;
									}
									// The part's x and y are offsets
									// from the widget position, as in the draw calls below. The
									// clip is the text box moved by the anchor offsets and cut to
									// boundsRect.
									parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x+offsetX, parts[i].y + this.y+offsetY, parts[i].width, parts[i].height);
								}
								else if (parts[i].type == 6)
								{
									int offsetX = 0, offsetY = 0;
									// 以字体中间为基准
									if ((parts[i].anchor & Graphics.VCENTER) == Graphics.VCENTER)
									{
										// Same one-time VCENTER to TOP conversion as for plain
										// text.
										parts[i].anchor = (parts[i].anchor & ~Graphics.VCENTER) | Graphics.TOP;
										parts[i].y += (-parts[i].height >>1);
									}
									// 以字体底部为基准
									else if ((parts[i].anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
									{
										offsetY = -parts[i].height;
									}
									
									if ((parts[i].anchor & Graphics.HCENTER) == Graphics.HCENTER)
									{
										offsetX = -parts[i].width >>1;
									}
									else if ((parts[i].anchor & Graphics.RIGHT) == Graphics.RIGHT)
									{
										offsetX = -parts[i].width;
									}

									// The outline is drawn one pixel off in each direction, so the
									// clip grows by one pixel on every side. Example: width 40 and
									// height 12 give a 42 by 14 box starting one pixel up and
									// left.
									parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x + offsetX - 1, parts[i].y + this.y+offsetY - 1, parts[i].width + 2, parts[i].height + 2);
								}
								else if (parts[i].type == 2 || parts[i].type == 4)
								{
									// drawRect and drawRoundRect cover width+1 by height+1 pixels,
									// hence the extra pixel in the clip.
									parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x, parts[i].y + this.y, parts[i].width+1, parts[i].height+1);
								}
								else
								{
									parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height);
								}
							}
	
							// An empty cached rectangle means the part lies wholly outside
							// boundsRect.
							if (parts[i].extraValues.length == 0)
								continue;
	
							g.setClip(parts[i].extraValues[0], parts[i].extraValues[1], parts[i].extraValues[2], parts[i].extraValues[3]);
							// Outlined text sets both of its colors itself in the switch below.
							if (parts[i].type != 6)
								g.setColor(parts[i].slotValues[index]);
						}
						else if (parts[i].type == 8)
						{
							// Image parts need a tile for the current frame. A missing tileIndices
							// array or a negative tile index skips the part.
							if (parts[i].tileIndices != null)
							{
								if (parts[i].tileIndices[index] < 0)
									continue;
							}
							else
							{
								continue;
							}
	
							if (parts[i].extraValues != null)
							{
								if (parts[i].extraValues.length == 0)
									continue;
							}
						}
	
						if (parts[i].offsets != null)
						{
							// offsets gives a stroke style per frame. Without it, the solid style
							// set at the start of paint stays in effect.
							g.setStrokeStyle(parts[i].offsets[index]);
						}
	
						switch (parts[i].type)
						{
	
							case 0: // line
								g.drawLine(parts[i].x + this.x, parts[i].y + this.y, parts[i].width + this.x, parts[i].height + this.y);
								break;
	
							case 2: // rect
								g.drawRect(parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height);
								break;
	
							case 3: // filled rect
								g.fillRect(parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height);
								break;
	
							case 4: // round rect
								g.drawRoundRect(parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height, parts[i].arcWidth, parts[i].arcHeight);
								break;
	
							case 5: // filled round rect
								g.fillRoundRect(parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height, parts[i].arcWidth, parts[i].arcHeight);
								break;
	
							case 6: // outlined text
								g.setFont(parts[i].font);
								// slotValues holds fill colors in its first half and outline
								// colors in its second half, paired by index. Example: with 8
								// entries, frame index 1 uses the outline color at 5 and the fill
								// color at 1. A negative outline color draws no outline.
								if (parts[i].slotValues[index + (parts[i].slotValues.length >>1)] >= 0)
								{
									g.setColor(parts[i].slotValues[index + (parts[i].slotValues.length >>1)]);
									g.drawString(parts[i].text, parts[i].x + this.x - 1, parts[i].y + this.y, parts[i].anchor);
									g.drawString(parts[i].text, parts[i].x + this.x + 1, parts[i].y + this.y, parts[i].anchor);
									g.drawString(parts[i].text, parts[i].x + this.x, parts[i].y + this.y - 1, parts[i].anchor);
									g.drawString(parts[i].text, parts[i].x + this.x, parts[i].y + this.y + 1, parts[i].anchor);
								}
	
								g.setColor(parts[i].slotValues[index]);
								g.drawString(parts[i].text, parts[i].x + this.x, parts[i].y + this.y, parts[i].anchor);
								break;
	
							case 1: // text
								g.setFont(parts[i].font);
								g.drawString(parts[i].text, parts[i].x + this.x, parts[i].y + this.y, parts[i].anchor);
								break;
	
							case 8: // image
	
								if (!parts[i].loaded)
								{
									// Images load on first use. hide() unloads type 8 images of
									// animating widgets, so those load again here on the next
									// paint.
									parts[i].loadImage(animating);
								}
	
								if (parts[i].image != null)
								{
									// The clip for an image is computed only once the image
									// exists, so it stays uncomputed while the image is null.
									if (parts[i].extraValues == null)
									{
										parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height);
									}
	
									if (parts[i].extraValues.length == 0)
										break;
	
									g.setClip(parts[i].extraValues[0], parts[i].extraValues[1], parts[i].extraValues[2], parts[i].extraValues[3]);
									// The image is shifted by the tile's cell position so that
									// only that cell shows through the clip.
									g.drawImage(parts[i].image, parts[i].x + this.x - parts[i].cellX(parts[i].tileIndices[index]), parts[i].y + this.y - parts[i].cellY(parts[i].tileIndices[index]), parts[i].anchor);
	
								}
								break;
	
							case 9: // image of the parent frame
								if (!parts[i].loaded)
								{
									parts[i].loadImage(animating);
								}
	
								if (parts[i].parent.image != null)
								{
									if (parts[i].extraValues == null)
									{
										parts[i].extraValues = Widget.intersectRect(boundsRect, parts[i].x + this.x, parts[i].y + this.y, parts[i].width, parts[i].height);
									}
	
									if (parts[i].extraValues.length == 0)
										break;
	
									g.setClip(parts[i].extraValues[0], parts[i].extraValues[1], parts[i].extraValues[2], parts[i].extraValues[3]);
									g.drawImage(parts[i].parent.image, parts[i].x + this.x - parts[i].parentCellX(parts[i].tileIndices[index]), parts[i].y + this.y - parts[i].parentCellY(parts[i].tileIndices[index]), parts[i].anchor);
								}
	
								break;
						}
					}	
				}
	
				// paintContent runs only while boundsRect is set, after the parts.
				paintContent(g);
			}
			
			// Children are painted even when this widget's own bounds are null.
			paintChildren(g);
		}
		catch(Exception e)
		{
			// Any exception ends painting of this widget and its children for this frame and is
			// not passed to the caller.
			log.debug(this.name + " paint err : " + e.getMessage());
			e.printStackTrace();
		}
	}


	/// <summary>
	/// to paint extra component on the client enviroment.
	/// </summary>
	protected void paintContent(Graphics g)
	{
	}


	/// <summary>
	/// to paint children component on the client enviroment.
	/// </summary>
	/// <param name="g"></param>
	protected final void paintChildren(Graphics g)
	{
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
                Widget child = children.get(i);
                // if focusLast and the child is the focused
                if (focusLast && this.focusedChild == child) continue;
                // skip pickable children that are attached to a drop target
                if ((!child.pickable) || (child.dropTarget == null))
                {
                    paintChild(g, child);
                }
			}
			
			// 如果总是把焦点组件排列最后，则最后绘制焦点组件
			if (focusLast && this.focusedChild != null)
			{
				paintChild(g, this.focusedChild);
			}
		}
	}
	
	private void paintChild(Graphics g, Widget child)
	{
        if (child.dragItem != null)
        {
            // The drag item is painted before its holder, so the holder draws over it.
            paintChild(g, child.dragItem);
        }
        child.paint(g);
	}


	/// <summary>
	/// to clip the graphics to the intersection of the bounds and the specific area
	/// </summary>
	/// <returns>false if the intersection is empty</returns>
	protected static boolean clipTo(Graphics g, int[] bounds, int desX, int desY, int desW, int desH)
	{
		// Same overlap as intersectRect. The clip is changed only when the overlap is not empty.
		if (bounds == null)
		{
			return false;
		}
		
		int x = Math.max(bounds[0], desX);
		int y = Math.max(bounds[1], desY);
		int w = Math.min(bounds[0] + bounds[2], desX + desW);
		int h = Math.min(bounds[1] + bounds[3], desY + desH);

		if ((x < w) && (y < h))
		{
			g.setClip(x, y, w - x, h - y);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Returns an empty array, never null, when bounds is null or there is no overlap. Callers can
	 * then tell "nothing visible" apart from a null cache meaning "not yet computed". Example:
	 * bounds {0,0,100,50} and area (80,40,40,20) give {80,40,20,10}.
	 */
	protected static int[] intersectRect(int[] bounds, int desX, int desY, int desW, int desH)
	{
		if (bounds == null)
		{
			return new int[0];
		}
		
		int x = Math.max(bounds[0], desX);
		int y = Math.max(bounds[1], desY);
		int w = Math.min(bounds[0] + bounds[2], desX + desW);
		int h = Math.min(bounds[1] + bounds[3], desY + desH);

		if ((x < w) && (y < h))
		{
			return new int[] { x, y, w - x, h - y };
		}
		else
		{
			return new int[0];
		}
	}


	/// <summary>
	/// to judge whether the component is matched with specified object.
	/// if the object is string, then to compare with the name of the component;
	/// if the object is Widget, then to see whether it`s itself or has the same name.
	/// </summary>
	/// <param name="o"></param>
	/// <returns></returns>
	public final boolean hasId(Object o)
	{
		if (o != null)
		{
			if (o instanceof String)
			{
				return this.name.equals(o);
			}
			else if (o instanceof Widget)
			{
				// A different Widget object with the same name also matches.
				if (o == this || this.name.equals(((Widget) o).name))
					return true;
			}
		}

		return false;
	}


	/// <summary>
	/// to get the data of item
	/// </summary>
	/// <returns></returns>
	public Object getData()
	{
		/// present the data of the focused child
		if ((this.children != null) && (this.children.size() > 0) && (this.focusedChild != null))
		{
			// With children, the focused child's data is returned, recursively.
			return this.focusedChild.getData();
		}
		else
		{
			return data;
		}
	}

    
    public void setData(String data)
    {
        this.data = data;
    }


    /// <summary>
    /// gets the value of focused
    /// </summary>
    /// <returns></returns>
    public final boolean isFocused()
    {
        return this.focused;
    }
    
    /**
     * 锁定焦点;
     */
    public final void setFocusLocked(boolean focusLocked)
    {
    	this.focusLocked = focusLocked;
    }
    
    /**
     * 检测是否锁定了焦点;
     */
    public final boolean isFocusLocked()
    {
    	return this.focusLocked;
    }
    
    /**
     * 解锁焦点锁定;
     */
    public final void clearFocusLock()
    {
    	this.focusLocked = false;
    }


    public final int parentX()
    {
    	if (this.parent == null)
    		return 0;
    	
    	return this.parent.x;
    }


    public final int parentY()
    {
    	if (this.parent == null)
    		return 0;
    	
    	return this.parent.y;
    }


    /// <summary>
    /// gets the relative x
    /// </summary>
    /// <returns></returns>
    public final int relativeX()
    {
        return x - parentX();
    }


    /// <summary>
    /// gets the relative y
    /// </summary>
    /// <returns></returns>
    public final int relativeY()
    {
        return y - parentY();
    }
    
	/// <summary>
	/// to set the focus child and blur the previous one.
	/// </summary>
	/// <param name="child">the child need to focus.</param>
	public final void setFocusChild(Widget child)
	{
		// The old child and its focus chain are unfocused even when it is the same child.
		// requestFocus sets focused again afterwards.
		if (focusedChild != null)
			focusedChild.unfocus();
		
		focusedChild = child;
	}


	/// <summary>
	/// to add the spriteframe to the component.
	/// </summary>
	/// <param name="part">the spriteframe.</param>
	public final void addPart(SpriteFrame part)
	{
		if (part == null)
			return;

		// The new part goes before the first part with a larger z, so equal values keep
		// insertion order. Example: offsets 1,3,5 plus a new 3 give 1,3,3(new),5. A full array
		// grows by growth slots.
		int idx = 0;
		// 按z轴顺序查找插入位置
		if (parts != null)
		{
			idx = partCount;
			for (int i = 0; i < partCount; i++)
			{
				if (part.z < parts[i].z)
				{
					idx = i;
					break;
				}
			}

			if (partCount == parts.length)
			{
				// 容积不够，需要扩容
				SpriteFrame[] _parts = new SpriteFrame[partCount + growth];
				System.arraycopy(parts, 0, _parts, 0, partCount);
				// After the plain copy, the tail from idx moves up one slot to free idx.
				System.arraycopy(parts, idx, _parts, idx + 1, partCount - idx);
				parts = _parts;
			}
			else
			{
				System.arraycopy(parts, idx, parts, idx + 1, partCount - idx);
			}
		}
		else
		{
			parts = new SpriteFrame[growth];
		}

		parts[idx] = part;
		partCount++;
	}


	/// <summary>
	/// to remove the spriteframe with specified id from this component.
	/// </summary>
	/// <param name="id">the id of the spriteframe.</param>
	public final void removeIcon(short id)
	{
		if (parts == null)
			return;

		for (int i = 0; i < partCount; i++)
		{
			// Only the first part with this id is removed, and the freed last slot is cleared.
			if (parts[i].id == id)
			{
				// 往前移动
				System.arraycopy(parts, i + 1, parts, i, partCount - i - 1);

				// 释放多余空间
				parts[--partCount] = null;

				break;
			}
		}
	}


	/// <summary>
	/// reset the bounds-related properties
	/// </summary>
	protected final void resetBounds()
	{
		if (parts == null)
			return;

		SpriteFrame part;
		for (int i = 0; i < partCount; i++)
		{
			part = parts[i];
			// Cached clip rectangles are dropped so that paint recomputes them against the new
			// bounds.
			part.extraValues = null;
		}
	}


	/// <summary>
	/// gets the value of a property with specified id.
	/// </summary>
	/// <param name="id">the specified id.</param>
	/// <returns>the value of the parameter; null if not found.</returns>
	public final Object getAttrValue(short id)
	{
		// Ids of zero or below are never looked up.
		if (id <= 0)
			return null;

		ProtocolValue value;
		if ((value = findAttr(id)) != null)
		{
			return value.resolveFully();
		}

		return null;
	}


	public final ProtocolValue findAttr(short id)
	{
		ProtocolValue value;
		// The id is matched against each value's flags. attributes must already be set.
		for (int i = 0; i < attributes.size(); i++)
		{
			value = (ProtocolValue) attributes.elementAt(i);
			if (value.flags == id)
			{
				return value;
			}
		}

		return null;
	}


	/**
	 * 相当于完全移除;
	 * 从父节点剥离元素;
	 */
	public final void detach()
	{
		// 分离自己;
		if (this.parent != null)
		{
			// Clears the references held to this widget through focus, drag and drop links and the
			// current screen. The parent's children list is left as it is.
			if (this.parent.focusedChild == this)
				this.parent.focusedChild = null;
		}
		else
		{
			// A root widget holds focus in the UI manager instead of in a parent.
			if(getManager().focused == this)
				getManager().focused = null;
		}

		if (this.dragItem != null)
		{
			this.dragItem.dropTarget = null;
			this.dragItem = null;
		}

		if (this.dropTarget != null)
		{
			this.dropTarget.dragItem = null;
			this.dropTarget = null;
		}

		if (GameSettings.currentScreen == this)
		{
			GameSettings.currentScreen = null;
		}
	}
	
	public final boolean isDestroyed()
	{
		if (this.state == -1)
			return true;
		return false;
	}
	

	/// <summary>
	/// to destroy the object. it would reset the state flag and call the destroy event method.
	/// </summary>
	public void onDestroy()
	{
		// 如果当前控件被标志了延迟销毁，则仅仅隐藏
		if (deferDestroy)
		{
			// A deferred widget is only hidden, without onHide or any cleanup.
			visible = false;
			return;
		}
		
		// 通知自己被销毁了
		fireDestroy();

		// fireDestroy runs first, while state is not yet -1, because fireEvent refuses events for
		// a destroyed widget. A disabled or blocked widget gets no destroy event either.
		detach();
		
		if (registered)
		{
			MainMIDlet.gameScreen.clearOverlay(this);
		}
		
		if (children != null && children.size() > 0)
		{	
			children.clear();
		}
		
		// Protocols are removed by name, so this has to run before name is cleared.
		if (resourceCount > 0)
			getManager().removeProtocolsFor(this.name);
		
		if (parts != null)
		{
			for (int i = 0; i < partCount; i++)
			{
				parts[i].releaseImage();
			}
			parts = null;
		}
		
		name = null;
		children = null;
		parent = null;
		focusedChild = null;
		// State -1 marks the widget destroyed: paint skips it and fireEvent refuses everything but
		// onCreate.
		state = (byte) -1;
	}

	/// <summary>
	/// to handle the specific key-press event
	/// </summary>
	/// <param name="action"></param>
	/// <param name="key"></param>
	/// <returns>false - not handled, true - handled</returns>
	public boolean handleKey(byte action, int key, long time)
	{
		// Keys need focus. The focus child sees a key first, and this widget gets it only when the
		// child did not handle it. Only a result of 1 counts as handled.
		if ((!focused) || disabled || (!visible))
			return false;

		boolean result = false;
		
		if (focusedChild != null)
		{
			result = focusedChild.handleKey(action, key, time);
		}

		if (!result)
		{
			// handle by itself
			result = (handleKey(action, key) == 1);
		}

		return result;
	}

	/// <summary>
	/// to handle the specific pointer event
	/// </summary>
	/// <param name="action"></param>
	/// <param name="x"></param>
	/// <param name="y"></param>
	/// <returns>false - not handled, true - handled</returns>
	public boolean dispatchPointer(byte action, int x, int y)
	{
		// Pointer events need no focus.
		if (disabled || !visible)
			return false;
		
		if (handlePointer(action, x, y) == 1)
			return true;
		
		return false;
	}
	
	
	/**
	 * to check if a scan code represents a single-pressed cursor key.
	 * will return true if scanCode==UP/DOWN/LEFT/RIGHT.
	 * 
	 * @param scanCode
	 * @return 
	 * true if it is a cursor key, else false.
	 */
	public static boolean isDirectionKey(int scanCode)
	{
		// These are the same codes that handleKey and postKeyEvent treat as up, down, left and
		// right.
		if (scanCode == 1 || scanCode == 2 || scanCode == 4 || scanCode == 8)
		{
			return true;
		}

		return false;
	}
	

	/// <summary>
	/// to handle the key pressing event
	/// </summary>
	/// <param name="action"></param>
	/// <param name="key"></param>
	/// <returns></returns>
	protected byte handleKey(byte action, int key)
	{
	// A script result of 1 (handled) or 3 (refused) stops here, so a script returning 3 suppresses
	// the grid movement below. Otherwise this returns 1 when a direction key was consumed and 2
	// when the key was not handled.
	byte result = 0;
	if ((result = postKeyEvent(action, key)) == 1 || result == 3)
		return result;

	// 处理默认的导航键;
	if (navigable && selected)
		{
			switch (action)
			{
				case 21: // key press
					switch (key)
					{
						case 1: // up
							// A direction key is consumed even when the grid size on that axis is
							// zero and nothing moves.
							if (gridY > 0)
								getManager().moveBy(this, 0, -this.gridY);
							return 1;

						case 2: // down
							if (gridY > 0)
								getManager().moveBy(this, 0, this.gridY);
							return 1;

						case 4: // left
							if (gridX > 0)
								getManager().moveBy(this, -this.gridX, 0);
							return 1;

						case 8: // right
							if (gridX > 0)
								getManager().moveBy(this, this.gridX, 0);
							return 1;
					}
					break;
			}
		}
	return 2;
}

	protected byte handlePointer(byte action, int x, int y)
	{
		byte result = 0;
		if ((result = postPointerEvent(action, x, y)) == 1 || result == 3)
		{
			return result;
		}
		if (navigable)
		{
			if (action == 25) // pointer press
            {
                pointerOffsetX = x - this.x;
                pointerOffsetY = y - this.y;
            }
			else if (action == 26) // pointer drag
			{
                // Turns the pointer position into a move delta that keeps the grab point under the
                // pointer. Example: a widget at (30,30) pressed at (50,40) gets offset (20,10),
                // and a drag to (60,45) moves it by (10,5).
                int dx = x - this.x - this.pointerOffsetX;
                int dy = y - this.y - this.pointerOffsetY;
                getManager().moveBy(this, dx, dy);
				return 1;
			}
			else if (action == 27) // pointer release
			{
                snapToGrid(this.x, this.y);
                
                pointerOffsetX = 0;
                pointerOffsetY = 0;
			}
		}
		return  2;
	}
    
    /// <summary>
    /// snap to grid size
    /// </summary>
    /// <param name="x"></param>
    /// <param name="y"></param>
    public final void snapToGrid(int x, int y)
    {
        // Clamps into minX..minX+rangeX (likewise for y), then snaps down to the grid measured from
        // minX. Example: minX 10, rangeX 64, gridX 16 and x 45 give 45-(35%16) = 42.
        if ((!navigable) || gridX <= 0 || gridY <= 0) return;
        
        x = Math.max(x, this.minX);x = Math.min(x, this.minX + this.rangeX);
        y = Math.max(y, this.minY);y = Math.min(y, this.minY + this.rangeY);
        // get the remain
        int modX = (x - this.minX) % gridX;
        int modY = (y - this.minY) % gridY;
        x = x - modX;
        y = y - modY;
        // apply the offset
        getManager().moveTo(this, x, y);
    }
	
	/**
	 * 初始化脚本;
	 */
	public final void initScripts(int size)
	{
		// Only the first call creates the table. addScript ignores scripts until then.
		if (scripts == null)
		{
			scripts = new Hashtable(size);
		}
	}


	/// <summary>
	/// to add a script keyed by its name.
	/// </summary>
	/// <param name="script">the script to be added.</param>
	public final void addScript(ScriptEvent script)
	{
		if (script != null && script.name != null && this.scripts != null)
		{
			this.scripts.put(script.name, script);
		}
	}


	public final void removeScript(String key)
	{
		if (key != null && this.scripts != null)
		{
			this.scripts.remove(key);
		}
	}


	public void refresh()
	{
		// Priority is disabled (3), then selected (2), then focused (1), then normal (0). state
		// indexes each part's frameMap, so every part needs an entry for each of these.
		if (disabled)
		{
			this.state = 3;
			return;
		}

		if (this.selected)
		{
			this.state = 2;
			return;
		}

		if (this.isFocused())
		{
			this.state = 1;
			return;
		}

		this.state = 0;
	}


	/// <summary>
	/// to post the key event to the script with the matching name.
	/// </summary>
	/// <param name="action">the key action.</param>
	/// <param name="key">the key code.</param>
	public final byte postKeyEvent(byte action, int key)
	{
		String type = null;
		// Event names join action and key. Example: action 23 with key 4 gives onKeyReleaseLeft.
		// Actions other than 21 and 23, and unlisted keys, post nothing and return 0.
		switch (action)
		{
			case 21: // key press
				type = "onKeyPress";
				break;

			case 23: // key release
				type = "onKeyRelease";
				break;
				
			default:
				return 0;
		}

		switch (key)
		{
			case 131072:
				type += "Option";
				break;

			case 16:
				type += "Fire";
				break;

			case 262144:
				type += "Exit";
				break;

			case 1:
				type += "Up";
				break;

			case 2:
				type += "Down";
				break;

			case 4:
				type += "Left";
				break;

			case 8:
				type += "Right";
				break;

			case 32:
				type += "Num0";
				break;

			case 64:
				type += "Num1";
				break;

			case 128:
				type += "Num2";
				break;

			case 256:
				type += "Num3";
				break;

			case 512:
				type += "Num4";
				break;

			case 1024:
				type += "Num5";
				break;

			case 2048:
				type += "Num6";
				break;

			case 4096:
				type += "Num7";
				break;

			case 8192:
				type += "Num8";
				break;

			case 16384:
				type += "Num9";
				break;

			case 65536:
				type += "Pound";
				break;

			case 32768:
				type += "Star";
				break;

			case 524288:
				type += "Shortcut";
				break;

			default:
				return 0;
		}

		return fireEvent(type);
	}


	/// <summary>
	/// to send event with specific event name.
	/// </summary>
	/// <param name="type">the specific event name.</param>
	public final byte fireEvent(String type)
	{
		// Nothing posts before onAttach() sets created. Returns 0 when no script ran, 3 when refused
		// because the widget is disabled, blocked or destroyed, and otherwise the script's
		// eventMode. onCreate is the one event let through the refusal.
		if (!created)
			return 0;
		
		// 如果状态为已注销或被禁用，默认阻止所有脚本; 特殊的脚本除外，如onCreate
		if (disabled || blocked || this.state == (byte) -1)
		{
			if (!type.equals("onCreate"))
				return 3;
		}
		
		log.debug(" Try to fireEvent " + this.name + "." + type);
		
		if (this.scripts == null)
			return 0;
		
		ScriptEvent script;
		// A script with empty or blank text is not queued.
		if ((script = (ScriptEvent) this.scripts.get(type)) != null && script.eventScript != null && script.eventScript.trim().length() > 0)
		{
			// the script is parsed lazily
			if (!script.parsed)
				script.parseScript();
			
			// handler is set on the stored ScriptEvent just before queueing, so the queued run
			// refers to this widget.
			script.handler = this;
			MainMIDlet.gameScreen.uiManager.enqueue(script);
			
			log.debug("PostEvent " + type + " success ! handle: " + script.eventMode);
			return script.eventMode;
		}
		
		return 0;
	}


	/// <summary>
	/// to send event with specific event name and data
	/// </summary>
	/// <param name="type">the specific event name</param>
	/// <param name="data">the extra data</param>
	public final byte fireEvent(String type, Object data)
	{
		if (!created)
			return 0;
		
		// 如果状态为已注销或被禁用，默认阻止所有脚本; 特殊的脚本除外，如onCreate
		if (disabled || blocked || this.state == (byte) -1)
		{
			if (!type.equals("onCreate"))
				return 3;
		}
		
		log.debug(" Try to fireEvent " + this.name + "." + type);
		
		if (this.scripts == null)
			return 0;
		
		ScriptEvent script;
		// Here any script found is queued whatever its text, and carries data with it.
		if ((script = (ScriptEvent) this.scripts.get(type)) != null)
		{
			// the script is parsed lazily
			if (!script.parsed)
				script.parseScript();
			
			script.handler = this;
			script.setData(data);
			MainMIDlet.gameScreen.uiManager.enqueue(script);
			
			log.debug("PostEvent " + type + " success ! handle: " + script.eventMode);
			
			return script.eventMode;
		}
		
		return 0;
	}


	public final byte postPointerEvent(byte action, int x, int y)
	{
		String type = null;

		switch (action)
		{
			case 25: // pointer press
				type = "onPointerPress";
				break;

			case 26: // pointer drag
				type = "onPointerDrag";
				break;

			case 27: // pointer release
				type = "onPointerRelease";
				break;

			default:
				return 0;
		}


		// Pointer scripts receive the position as an int array {x, y}.
		return fireEvent(type, new int[] { x, y });
	}


	/// <summary>
	/// to create the component, give the chance to do some initial operations.
	/// it would call the oncreate event.
	/// </summary>
	public void onAttach()
	{
		// created is set before onCreate is posted, because fireEvent would otherwise drop it.
		// setOverlay here pairs with clearOverlay in destroy.
		created = true;
		
		// 注册控件到引擎中;
		if (registered)
		{
			MainMIDlet.gameScreen.setOverlay(this);
		}

		fireEvent("onCreate");
	}
	
	
	public final boolean isCreated()
	{
		return this.created;
	}


	/// <summary>
	/// to make the component selected.
	/// </summary>
	public final void select()
	{
		if (selected)
			return;

		selected = true;

		this.refresh();

		fireEvent("onSelect");
	}


	/// <summary>
	/// to make the component unselected.
	/// </summary>
	public final void unselect()
	{
		if (!selected)
			return;

		selected = false;

		this.refresh();

		fireEvent("onUnSelect");
	}


	/// <summary>
	/// to make the component visible.
	/// </summary>
	public void show()
	{
		// firstPaint lets onShow post once even for a widget that is already visible.
		if (visible && !firstPaint)
			return;

		visible = true;

		fireEvent("onShow");
	}


	/// <summary>
	/// to make the component invisible.
	/// </summary>
	public final void hide()
	{
		if (!visible)
			return;

		visible = false;
		// The next paint calls show() again and posts onShow.
		firstPaint = true;
		// release the resources

		if (animating && parts != null)
		{
			for (int i=0; i<partCount; i++)
			{
				if (parts[i].type == 8)
				{
					parts[i].unloadImage();
				}
			}
		}

		fireEvent("onHide");
	}


	/// <summary>
	/// to make the component disable.
	/// </summary>
	public final void disable()
	{
		if (disabled)
			return;

		disabled = true;
		this.refresh();

		fireEvent("onDisable");
	}


	/// <summary>
	/// to make the component enable.
	/// </summary>
	public final void enable()
	{
		if (!disabled)
			return;

		disabled = false;
		this.refresh();

		fireEvent("onUnDisable");
	}


	/**
	 * 触发销毁事件;
	 */
	public final void fireDestroy()
	{
		if (!callDestroy)
			return;
		
		fireEvent("onDestory");
	}


	/// <summary>
	/// to request the component to be focused.
	/// </summary>
	public void requestFocus()
	{
		// Focus goes through the parent first, so the previous focus child is unfocused before
		// this one sets focused.
		if (this.parent == null)
			getManager().focused = this;
		else
			this.parent.setFocusChild(this);
		
		this.focused = true;
		this.refresh();

        // Container parents adjust their view to the new focus before onFocus runs.
        if (parent instanceof LayoutControl)
            ((LayoutControl)this.parent).refocusCurrent();
        else if (parent instanceof ListControl)
            ((ListControl)this.parent).refreshView();
        else if (parent instanceof ScrollLayout)
            ((ScrollLayout)this.parent).scrollToFocus();


		fireEvent("onFocus");

        getManager().pressed = this;
	}


	/// <summary>
	/// to unfocus the component.
	/// it would set the graphics state and call the onunfocus event.
	/// </summary>
	public void unfocus()
	{
		this.focused = false;
		this.refresh();
		
		fireEvent("onUnFocus");

		// The focus chain is cleared downward, while focusedChild references stay.
		if (this.focusedChild != null)
		{
			this.focusedChild.unfocus();
		}
	}


	/// <summary>
	/// to adjust the flag.
	/// </summary>
	/// <param name="flag">the flag to be adjusted.</param>
	/// <returns>the formula flag.</returns>
	protected static byte toResult(byte flag)
	{
    	// 0 and 1 both become 1. Other values pass through, so 5 stays 5.
    	return (flag == 0 || flag == 1) ? (byte) 1 : flag;
	}


	/// <summary>
	/// to see whether the point is in the hitArea.
	/// </summary>
	/// <param name="x">the point-X coordinate.</param>
	/// <param name="y">the point-Y coordinate.</param>
	/// <returns>true - contains the point; false - not contain the point.</returns>
	public final boolean contains(int x, int y)
	{
		if (hitRect != null)
		{
			// Edges are inclusive: rect {10,10,20,20} accepts x from 10 to 30.
			if (hitRect[0] <= x && hitRect[1] <= y && hitRect[0] + hitRect[2] >= x && hitRect[1] + hitRect[3] >= y)
			{
				return true;
			}
		}
		
		return false;
	}


	/// <summary>
	/// to see whether the area contains the point.
	/// </summary>
	/// <param name="x">the rect-area x coordinate.</param>
	/// <param name="y">the rect-area y coordinate.</param>
	/// <param name="width">the rect-area width.</param>
	/// <param name="height">the rect-area height.</param>
	/// <param name="desX">the specific x.</param>
	/// <param name="desY">the specific y.</param>
	/// <returns>true - contains the point; false - not contain the point.</returns>
	public static boolean inRect(int x, int y, int width, int height, int desX, int desY)
	{
		if (x <= desX && y <= desY && x + width >= desX && y + height >= desY)
		{
			return true;
		}

		return false;
	}


    /// <summary>
	/// to pick the item
	/// </summary>
	public final void pick()
	{
		if (pickable)
		{
			fireEvent("onPick");
		}
	}


	/// <summary>
	/// to drop the item
	/// </summary>
	public final void drop()
	{
		if (dropTarget != null)
		{
			dropTarget = null;
			fireEvent("onDrop");
		}
	}


	/// <summary>
	/// to pick to residential
	/// </summary>
	public final void doPick()
	{
		fireEvent("onDoPick");
	}


	/// <summary>
	/// to carry to residential
	/// </summary>
	public final void doDrop()
	{
        if (dragItem != null)
        {
            dragItem = null;
            fireEvent("onDoDrop");
        }
    }


	protected void onChildChanged(Widget child)
	{
	}


	public void layoutItems()
	{
	}

}
