/*
 * Lays children out one after another, in a row or, when vertical is nonzero, in a column. Each
 * pass first sums the space along the axis taken by children without weight (fixed or preferred
 * size) plus every child's margins. It then gives the remaining space to weighted children in
 * proportion to their weight, placing each child in its slot and advancing a running position.
 * getPreferredSize mirrors this and reserves enough room for each weighted child to reach its
 * preferred size. When params are missing, insert supplies preferred-size params for a Container
 * or ContainerLayout.
 */
package chen;

import java.awt.Container;
import java.awt.Dimension;

public final class LinearLayout extends ContainerLayout
{

	// 0 lays the children out horizontally, any other value vertically
	private int vertical = 0;
	/**
	 * Floor for the weight sum, used both in layout and in preferred size; at -1 it never applies,
	 * because summed weights are never negative.
	 */
	private int minTotal = -1;
	public LinearLayout()
	{
	}
	public LinearLayout(int vertical)
	{
		this.vertical = vertical;
	}

	public final int insert(Object child, int index, LayoutParams constraint)
	{
		if (child != null && constraint == null)
		{
			if (child instanceof ContainerLayout || child instanceof Container)
			{
				constraint = new LayoutParams(-2, -2);
			}
			else
			{
				// With no params, any child other than a Container or ContainerLayout throws here,
				// before reaching the base class.
				throw new RuntimeException();
			}
		}
		return super.insert(child, index, constraint);
	}
	public final void layoutChildren()
	{
		if (vertical == 0)
		{
			int i, j, pos;
			int childWidth, childHeight, extraDist;
			int count = this.children.size();
			Object child;
			LayoutParams param;
			int dist = 0, totalWeight = 0;
			for (i = 0; i < count; i++)
			{
				child = this.children.get(i);
				param = (LayoutParams) this.constraints.get(i);
				if (param.weight > 0)
				{
					totalWeight += param.weight;
				}
				else if (param.width > 0)
				{
					dist += param.width;
				}
				else
				{
					dist += ContainerLayout.preferredSizeOf(child).width;
				}
				dist += param.marginLeft + param.marginRight;
			}
			// If minTotal exceeds the summed weights, j never reaches totalWeight, so no child
			// absorbs the rounding remainder and part of the free space stays empty.
			if (totalWeight < minTotal)
			{
				totalWeight = minTotal;
			}

			for (i = 0, j = 0, pos = 0, extraDist = 0; i < count; i++)
			{
				child = this.children.get(i);
				param = (LayoutParams) this.constraints.get(i);
				if (param != null)
				{
					Dimension preferredSize = null;

					childWidth = 0;
					if (param.weight > 0)
					{

						j += param.weight;
						// The last weighted child takes whatever is left, so integer division
						// loses no pixels. Width 302, dist 61 and weights 1, 1, 1 give 80, then
						// 80, then 302-61-160 = 81.
						if (j == totalWeight)
						{
							childWidth = this.width - dist - extraDist;
						}
						else
						{
							childWidth = (this.width - dist) * param.weight
									/ totalWeight;
							extraDist += childWidth;
						}
					}
					else if (param.width > 0)
					{
						childWidth = param.width;
					}
					else if (param.width == -2)
					{
						preferredSize = ContainerLayout.preferredSizeOf(child);
						childWidth = preferredSize.width;
					}
					else if (param.width == -1)
					{
						// Fill takes the layout's whole width minus this child's margins, not the
						// space left after its siblings.
						childWidth = this.width - param.marginLeft
								- param.marginRight;
					}

					if (param.height > 0)
					{
						childHeight = param.height;
					}
					else if (param.height == -2)
					{
						if (preferredSize == null)
						{
							preferredSize = ContainerLayout
									.preferredSizeOf(child);
						}
						childHeight = preferredSize.height;
					}
					else if (param.height == -1)
					{
						childHeight = this.height - param.marginTop
								- param.marginBottom;
					}
					else
					{
						childHeight = 0;
					}

					// Negative sizes, for example when fixed children exceed the layout, are
					// clamped to zero.
					if (childWidth < 0)
					{
						childWidth = 0;
					}
					if (childHeight < 0)
					{
						childHeight = 0;
					}


					// Along the row a child is aligned within its own slot, its width plus margins.
					int slotWidth = childWidth + param.marginLeft + param.marginRight;
					int x;
					switch (param.gravity & 7)
					{
					case 1:
						// Centering puts the child halfway between its margins, so margins 4 and
						// 10 give x 7. Right gravity yields marginLeft, because the slot is
						// exactly the child plus its margins.
						x = (slotWidth - childWidth) >> 1;
						break;
					case 5:
						x = slotWidth - param.marginRight - childWidth;
						break;
					default:
						x = param.marginLeft;
					}
					int y;
					switch (param.gravity & 0x70)
					{
					case 16:
						// Across the row, vertical gravity uses the full layout height.
						y = (this.height - childHeight) >> 1;
						break;
					case 80:
						y = this.height - param.marginBottom - childHeight;
						break;
					default:
						y = param.marginTop;
					}

					this.placeChild(child, pos + x, y, childWidth, childHeight);

					// pos advances by the whole slot, so the next child starts after this child's
					// right margin.
					pos += childWidth + param.marginLeft + param.marginRight;
				}
				else
				{
					// Without params, a child takes the whole layout area at the current position.
					this.placeChild(child, pos, 0, this.width, this.height);

					pos += this.width;
				}

			}
		}
		else
		{
			int i, j, top;
			int childWidth, childHeight, extraDist;

			int count = this.children.size();

			Object child;
			LayoutParams param;
			int dist = 0, totalWeight = 0;
			for (i = 0; i < count; i++)
			{
				child = this.children.get(i);
				param = (LayoutParams) this.constraints.get(i);

				if (param.weight > 0)
				{
					totalWeight += param.weight;
				}
				else if (param.height > 0)
				{
					dist += param.height;
				}
				else
				{
					dist += ContainerLayout.preferredSizeOf(child).height;
				}
				dist += param.marginTop + param.marginBottom;
			}
			if (totalWeight < minTotal)
			{
				totalWeight = minTotal;
			}
			for (i = 0, j = 0, top = 0, extraDist = 0; i < count; i++)
			{
				child = this.children.get(i);
				param = (LayoutParams) this.constraints.get(i);
				if (param != null)
				{
					Dimension preferredSize = null;
					childWidth = 0;

					childHeight = 0;

					// In a column, width is resolved first, because weight only divides height.
					if (param.width > 0)
					{
						childWidth = param.width;
					}
					else if (param.width == -2)
					{
						preferredSize = ContainerLayout.preferredSizeOf(child);
						childWidth = preferredSize.width;
					}
					else if (param.width == -1)
					{
						childWidth = this.width - param.marginLeft
								- param.marginRight;
					}
					if (param.weight > 0)
					{

						j += param.weight;
						if (j == totalWeight)
						{
							childHeight = this.height - dist - extraDist;
						}
						else
						{
							childHeight = (this.height - dist) * param.weight
									/ totalWeight;
							extraDist += childHeight;
						}
					}
					else if (param.height > 0)
					{
						childHeight = param.height;
					}
					else if (param.height == -1)
					{
						// Fill in a column uses the full layout height without subtracting
						// margins.
						childHeight = this.height;
					}
					else
					{
						if (preferredSize == null)
						{
							preferredSize = ContainerLayout
									.preferredSizeOf(child);
						}
						childHeight = preferredSize.height;
					}

					if (childWidth < 0)
					{
						childWidth = 0;
					}

					if (childHeight < 0)
					{
						childHeight = 0;
					}

					int x;
					switch (param.gravity & 7)
					{
					case 1:
						// Across the column, horizontal gravity uses the full layout width.
						x = (this.width - childWidth) >> 1;
						break;
					case 5:
						x = this.width - param.marginRight - childWidth;
						break;
					default:
						x = param.marginLeft;
					}
					// Down the column a child is aligned within its own slot, its height plus margins.
					int slotHeight = childHeight + param.marginTop + param.marginBottom;
					int y;
					switch (param.gravity & 0x70)
					{
					case 16:
						y = (slotHeight - childHeight) >> 1;
						break;
					case 80:
						y = slotHeight - param.marginBottom - childHeight;
						break;
					default:
						y = param.marginTop;
					}

					this.placeChild(child, x, top + y, childWidth, childHeight);

					top += childHeight + param.marginTop + param.marginBottom;
				}
				else
				{
					this.placeChild(child, 0, top, this.width, this.height);
					top += this.height;
				}

			}
		}
	}
	public final Dimension getPreferredSize()
	{
		int width = 0, height = 0;

		int i, count;
		Object child;
		Dimension d;
		LayoutParams p;
		double unitPixel = 0;
		int totalWeight = 0;
		count = this.children.size();

		for (i = 0; i < count; i++)
		{
			child = this.children.get(i);
			p = (LayoutParams) this.constraints.get(i);
			d = ContainerLayout.preferredSizeOf(child);
			// A fixed size larger than the preferred size wins, while -1 and -2 leave a
			// non-negative preferred size unchanged.
			if (p.width > d.width)
			{
				d.width = p.width;
			}
			if (p.height > d.height)
			{
				d.height = p.height;
			}
			if (p.weight > 0)
			{
				totalWeight += p.weight;

				// weightPixel is the number of pixels per weight unit this child needs to reach
				// its preferred size along the axis; unitPixel keeps the largest, so every
				// weighted child fits.
				int weightPixel = (this.vertical == 0 ? d.width
						: d.height)
						/ p.weight;
				if (weightPixel > unitPixel)
				{
					unitPixel = weightPixel;
				}
			}
		}
		if (totalWeight < minTotal)
		{
			totalWeight = minTotal;
		}



		// This pass sums non-weighted children and all margins along the axis, and takes the
		// largest child plus margins across it.
		for (i = 0; i < this.children.size(); i++)
		{
			child = this.children.get(i);
			p = (LayoutParams) this.constraints.get(i);
			d = ContainerLayout.preferredSizeOf(child);
			if (p.width > d.width)
			{
				d.width = p.width;
			}
			if (p.height > d.height)
			{
				d.height = p.height;
			}
			if (this.vertical == 0)
			{
				if (p.weight > 0)
				{
					width += p.marginLeft + p.marginRight;
				}
				else
				{
					width += d.width + p.marginLeft + p.marginRight;
				}
				d.height += p.marginTop + p.marginBottom;
				if (d.height > height)
				{
					height = d.height;
				}
			}
			else
			{
				if (p.weight > 0)
				{
					height += p.marginTop + p.marginBottom;
				}
				else
				{
					height += d.height + p.marginTop + p.marginBottom;
				}
				d.width += p.marginLeft + p.marginRight;
				if (d.width > width)
				{
					width = d.width;
				}
			}
		}

		if (this.vertical == 0)
		{
			// Weights 1 and 2 with preferred widths 30 and 40 give 30 and 20 pixels per unit, so
			// unitPixel is 30 and 30*3 = 90 is added, enough for 30 and 60.
			width += unitPixel * totalWeight;
		}
		else
		{
			height += unitPixel * totalWeight;
		}

		return new Dimension(width, height);
	}

}
