/*
 * Lays out children by absolute bounds instead of a Swing layout manager. attachTo clears the
 * Container's layout and listens for its resizes; each resize stores the new size and calls
 * layoutChildren, which subclasses override to compute boxes and pass them to placeChild. Children
 * are Swing Containers or nested ContainerLayouts. Nested layouts own no component but share the
 * same parent Container, so their boxes are shifted by an accumulated offset. setParentContainer,
 * insert and relayout throw unless ThreadUtil.isAwtThread() is true.
 */
package chen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ContainerLayout implements ComponentListener
{
	private Container parent;
	protected ArrayList children = new ArrayList();
	protected ArrayList constraints = new ArrayList();
	protected int width, height;
	/**
	 * Origin of this layout's area in parent Container coordinates: zero for the root, set by the
	 * enclosing layout's placeChild for nested ones.
	 */
	private int offsetX, offsetY;
	private String label = "";
	private BufferedImage background;
	private int backgroundColor = -1;
	private BackgroundPanel backgroundPanel = null;
	public final void attachTo(Container parentParam)
	{
		parentParam.setLayout(null);
		parentParam.addComponentListener(this);

		setParentContainer(parentParam);
	}
	private void setParentContainer(Container parentParam)
	{
		if (!ThreadUtil.isAwtThread())
		{
			throw new RuntimeException("need run in ui Thread");
		}

		// Moves every Container child from the old parent to the new one and passes the new parent
		// down to nested layouts, so the whole tree keeps using one Container.
		if (parent != parentParam)
		{
			Object o;
			for (int i = 0; i < children.size(); i++)
			{
				o = children.get(i);
				if (o instanceof ContainerLayout)
				{
					((ContainerLayout) o).setParentContainer(parentParam);
				}
				else if (o instanceof Container)
				{
					Container c = (Container) o;
					if (parent != null)
					{
						parent.remove(c);
					}
					if (parentParam != null)
					{
						parentParam.add(c);
					}
				}
			}

			parent = parentParam;
		}
	}
	public final int add(Object o, LayoutParams params)
	{
		return insert(o, children.size(), params);
	}
	public final int append(Object o, LayoutParams params)
	{
		return insert(o, children.size(), params);
	}

	public int insert(Object o, int index, LayoutParams params)
	{
		if (!ThreadUtil.isAwtThread())
		{
			throw new RuntimeException("need run in ui Thread");
		}

		if (o != null)
		{
			if (o instanceof ContainerLayout)
			{
				ContainerLayout l = (ContainerLayout) o;
				l.setParentContainer(parent);
			}
			else if (o instanceof Container)
			{
				// Without a parent yet, the component is added later, when setParentContainer
				// runs.
				if (parent != null)
				{
					parent.add((Container) o);
				}
			}
			else
			{
				AsyncLogger.error("Layout", new RuntimeException(
						"invalid child "+o));
			}
			
			// An index outside 0..size appends, so -1 or any large value adds at the end.
			if (index < 0 || index > children.size())
			{
				children.add(o);
				constraints.add(params);
				return children.size() - 1;
			}

			children.add(index, o);
			constraints.add(index, params);
			return index;
		}
		return -1;
	}
	public Dimension getPreferredSize()
	{
		return new Dimension(0, 0);
	}
	private void relayout()
	{
		if (!ThreadUtil.isAwtThread())
		{
			throw new RuntimeException("need run in ui Thread");
		}

		layoutChildren();
	}
	protected void layoutChildren()
	{
	}

	private void setSizeAndRelayout(int x, int y, int width, int height)
	{
		if (this.offsetX != x || this.offsetY != y || this.width != width
				|| this.height != height)
		{
			this.offsetX = x;
			this.offsetY = y;
			this.width = width;
			this.height = height;
		}
		relayout();
	}

	public static Dimension preferredSizeOf(Object o)
	{
		if (o instanceof ContainerLayout)
		{
			return ((ContainerLayout) o).getPreferredSize();
		}
		else
		{
			return ((Container) o).getPreferredSize();
		}
	}
	protected final void placeChild(Object o, int x, int y, int width,
			int height)
	{
		if (o instanceof ContainerLayout)
		{
			ContainerLayout l = (ContainerLayout) o;

			// Adding offsetX and offsetY makes the nested layout's origin absolute in the shared
			// Container: a child at x 10 of a layout at offset 5 gets offset 15.
			l.setSizeAndRelayout(x + offsetX, y + offsetY, width, height);
		}
		else
		{
			// Components are positioned only once this layout has a parent Container.
			if (parent != null)
			{
				Container c = (Container) o;
				c.setBounds(x + offsetX, y + offsetY, width, height);

				// A child Container driven by its own ContainerLayout is laid out again right
				// away, with that layout's stored size.
				ComponentListener[] ls = c.getComponentListeners();
				if (ls != null && ls.length > 0)
				{
					for (int i = 0; i < ls.length; i++)
					{
						if (ls[i] instanceof ContainerLayout)
						{
							((ContainerLayout) ls[i]).relayout();
						}
					}
				}
			}

		}
	}

	public void componentResized(ComponentEvent e)
	{
		Component c = e.getComponent();
		// The root layout covers the whole Container from its origin, so its offset is zero.
		setSizeAndRelayout(0, 0, c.getWidth(), c.getHeight());
		relayout();
	}
	public void componentMoved(ComponentEvent e)
	{
	}
	public void componentShown(ComponentEvent e)
	{
	}
	public void componentHidden(ComponentEvent e)
	{
	}
	public String toString()
	{
		return  getClass().getSimpleName() + "@" + hashCode()
			+ "." +label;
	}


	public final void setBackgroundImage(BufferedImage image)
	{
		this.background=image;
		if (backgroundPanel != null)
		{
			backgroundPanel.setImage(this.background);
			backgroundPanel.repaint();
		}
	}
	public final BackgroundPanel getBackgroundPanel()
	{
		// Creating the panel attaches this layout to it and moves existing Container children onto
		// the panel; an image, if one is set, takes precedence over the color.
		if (backgroundPanel == null)
		{
			BackgroundPanel panel = new BackgroundPanel(this);
			if (background != null)
			{
				panel.setImage(background);
			}
			else
			{
				panel.setBackgroundColor(backgroundColor);
			}
			backgroundPanel = panel;
		}
		return backgroundPanel;
	}

}
