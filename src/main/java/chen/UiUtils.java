/*
 * Helpers for Swing code: cached image loading, icons and icon-only buttons, centering a window,
 * the system look and feel, and queuing work on the event thread. readImage tries the classpath
 * first, then FileUtil, and caches only successes. loadImage turns a failure into a small blank
 * image, and loadIcon caches the icon built from the result.
 */
package chen;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class UiUtils
{
	static
	{
		new Font("宋体", Font.PLAIN, 14);
	}

	private final static HashMap iconCache = new HashMap(64);
	private final static HashMap imageCache = new HashMap(64);


	private static BufferedImage readImage(String imageName)
	{
		// The lock is held through the read, so concurrent callers for any name wait.
		synchronized (imageCache)
		{
			BufferedImage image = (BufferedImage) imageCache.get(imageName);
			if (image == null)
			{
				try
				{

					InputStream is = UiUtils.class
							.getResourceAsStream(imageName);
					if (is != null)
					{
						image = ImageIO.read(is);
						is.close();
					}
					else
					{
						AsyncLogger.infoFormatted("UiTool", 
								"read Image '%s' fail", imageName);
					}
				}
				catch (Exception e)
				{
					AsyncLogger.error("UiTool",  e);
				}

				if (image == null)
				{
					try
					{

						byte[] buf = FileUtil.readFile(imageName);
						if (buf != null)
						{
							image = ImageIO.read(new ByteArrayInputStream(buf));
						}
						else
						{
							AsyncLogger.infoFormatted("UiTool", 
									"read Image '%s' fail", imageName);
						}
					}
					catch (Exception e)
					{
						AsyncLogger.error("UiTool",  e);
					}
				}

				// Failures are not cached, so a missing name is looked up again on each call.
				if (image != null)
				{

					imageCache.put(imageName, image);
				}
			}

			// The cached BufferedImage object itself is returned, so all callers of the same name
			// share one instance.
			return image;
		}
	}
	public static BufferedImage loadImage(String imageName)
	{
		int maxSize = -1;
		BufferedImage image = readImage(imageName);
		// A missing image becomes a transparent 4x4 ARGB image, so callers never get null.
		if (image == null)
		{
			maxSize = 4;
			image = new BufferedImage(4, 4,
					BufferedImage.TYPE_INT_ARGB);
		}

		if ( maxSize > 0
				&& (image.getWidth() != maxSize || image.getHeight() != maxSize))
		{

			BufferedImage img = new BufferedImage(maxSize, maxSize,
					BufferedImage.TYPE_INT_ARGB);

			Graphics g = img.getGraphics();
			g.drawImage(image, 0, 0, maxSize, maxSize, 0, 0,
					image.getWidth(), image.getHeight(), null);
			image = img;
		}
		return image;
	}

	
	public static void centerWindow(Window w, int width, int height)
	{
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

		// Half the spare height, raised 10 pixels when it is over 20: screen 1080 and height 600
		// give 240, then 230. A window taller than the screen starts at 0.
		int h = (size.height - height) >> 1;
		if (h < 0)
		{
			h = 0;
		}
		else if (h > 20)
		{
			h -= 10;
		}
		w.setBounds((size.width - width) >> 1, h, width, height);
	}
	public static ImageIcon loadIcon(String imageName)
	{
		synchronized (iconCache)
		{
			ImageIcon icon = (ImageIcon) iconCache.get(imageName);
			if (icon == null)
			{
				icon = new ImageIcon(loadImage(imageName));
				// The icon is cached even for the blank fallback, so a name that failed once keeps
				// that icon afterwards.
				iconCache.put(imageName, icon);
			}
			return icon;
		}
	}
	public static JButton createButton(String normal, String rollover, String pressed)
	{
		JButton btn = new JButton();
		// Border, margin, content fill and focus painting are removed, so only the state icons
		// show.
		btn.setOpaque(false);
		btn.setBorder(null);
		btn.setMargin(null);
		btn.setIcon(loadIcon(normal));
		btn.setRolloverIcon(loadIcon(rollover));
		btn.setPressedIcon(loadIcon(pressed));
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setRequestFocusEnabled(false);
		btn.setVerticalTextPosition(SwingConstants.CENTER);
		btn.setHorizontalTextPosition(SwingConstants.CENTER);
		return btn;
	}
	public static JButton createButton(BufferedImage normal,
			BufferedImage rollover, BufferedImage pressed)
	{
		JButton btn = new JButton();
		btn.setOpaque(false);
		btn.setBorder(null);
		btn.setMargin(null);
		// Unlike the String overload, these icons are not cached.
		btn.setIcon(new ImageIcon(normal));
		btn.setRolloverIcon(new ImageIcon(rollover));
		btn.setPressedIcon(new ImageIcon(pressed));
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setRequestFocusEnabled(false);
		btn.setVerticalTextPosition(SwingConstants.CENTER);
		btn.setHorizontalTextPosition(SwingConstants.CENTER);
		return btn;
	}
	public static void setSystemLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			AsyncLogger.error("UiTool", e);
		}
	}
	public static void runOnEventThread(Runnable r)
	{
		// Queues r and returns at once, even when the caller is already on the event thread.
		EventQueue.invokeLater(r);
	}

}
