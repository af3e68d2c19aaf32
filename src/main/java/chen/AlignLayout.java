/*
 * Places every child independently inside the container's full area, so children can overlap. Each
 * child's size comes from its LayoutParams (fixed, fill or preferred) and its position from the
 * gravity bits, with margins applied at the chosen edge. getPreferredSize reports the largest
 * child plus its margins.
 */
package chen;

import java.awt.Dimension;

public final class AlignLayout extends ContainerLayout
{
	public final void layoutChildren()
	{
		int count = this.children.size();
		for (int i = 0; i < count; i++)
		{
			Object child = this.children.get(i);
			LayoutParams params = (LayoutParams) this.constraints.get(i);
			int w = params.width;
			int h = params.height;
			Dimension preferredSize = null;
			// -1 fills the width minus both margins and -2 takes the preferred width; any other
			// value, including other negatives, is used as given.
			if (w == -1)
			{
				w = this.width - params.marginLeft - params.marginRight;
			}
			else if (w == -2)
			{
				preferredSize = ContainerLayout.preferredSizeOf(child);
				w = preferredSize.width;
			}
			if (h == -1)
			{
				h = this.height - params.marginTop - params.marginBottom;
			}
			else if (h == -2)
			{
				// The preferred size is fetched at most once per child, even when both axes need
				// it.
				if (preferredSize == null)
				{
					preferredSize = ContainerLayout.preferredSizeOf(child);
				}
				h = preferredSize.height;
			}
			int x;
			switch (params.gravity & 7)
			{
			case 1:
				// Centering ignores margins: width 200 and w 50 give x 75.
				x = (this.width - w) >> 1;
				break;
			case 5:
				x = this.width - params.marginRight - w;
				break;
			default:
				x = params.marginLeft;
			}
			int y;
			switch (params.gravity & 0x70)
			{
			case 16:
				y = (this.height - h) >> 1;
				break;
			case 80:
				y = this.height - params.marginBottom - h;
				break;
			default:
				y = params.marginTop;
			}
			this.placeChild(child, x, y, w, h);
		}
	}
	public final Dimension getPreferredSize()
	{
		int maxWidth = 0, maxHeight = 0;
		Object child;
		Dimension preferredSize;
		LayoutParams params;
		int w, h;
		int i, count = this.children.size();
		for (i = 0; i < count; i++)
		{
			child = this.children.get(i);
			params = (LayoutParams) this.constraints.get(i);
			preferredSize = ContainerLayout.preferredSizeOf(child);
			w = preferredSize.width + params.marginLeft + params.marginRight;
			h = preferredSize.height + params.marginTop + params.marginBottom;
			if (w > maxWidth)
			{
				maxWidth = w;
			}
			if (h > maxHeight)
			{
				maxHeight = h;
			}
		}
		return new Dimension(maxWidth, maxHeight);
	}
	public final int insert(Object child, int index, LayoutParams constraint)
	{
		if (child != null && constraint == null)
		{
			// Missing params default to the preferred size on both axes.
			constraint = new LayoutParams(-2, -2);
		}
		return super.insert(child, index, constraint);
	}
}
