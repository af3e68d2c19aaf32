/*
 * Panel that fills itself with a tiled image or a solid color, then paints its children on top. A
 * ContainerLayout attached in the constructor positions those children and supplies the preferred
 * size.
 */
package chen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public final class BackgroundPanel extends JPanel
{
	private ContainerLayout owner;

	private BufferedImage image;
	private Color color = Color.WHITE;


	protected final void paintChildren(Graphics g)
	{

		int w = this.getWidth();
		int h = this.getHeight();
		if (image == null)
		{

			g.setColor(color);
			g.fillRect(0, 0, w, h);
		}
		else
		{

			int iw = image.getWidth();
			int ih = image.getHeight();
			for (int y = 0; y < h; y += ih)
			{
				for (int x = 0; x < w; x += iw)
				{
					g.drawImage(image, x, y, null);
				}
			}
		}

		// Painting the background before the children keeps it beneath them.
		super.paintChildren(g);
	}
	public final void setImage(BufferedImage image)
	{
		this.image = image;
	}
	public final void setBackgroundColor(int argb)
	{
		// Unpacks an ARGB int, so -1 gives opaque white.
		color = new Color((argb >> 16) &0xFF, (argb >> 8)&0xFF, argb&0xFF, argb >>> 24);
	}

	public BackgroundPanel(ContainerLayout owner)
	{
		if (owner != null)
		{
			this.owner = owner;
			owner.attachTo(this);
		}
	}
	public final Dimension getPreferredSize()
	{
		return owner.getPreferredSize();
	}
}
