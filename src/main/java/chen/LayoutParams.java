package chen;

public final class LayoutParams
{


	// -1 fills the parent, -2 uses the preferred size
	public int width = -2;
	public int height = -2;
	public int marginLeft, marginTop, marginRight, marginBottom;
	/**
	 * A positive weight makes LinearLayout share leftover space; the default -1 takes no share.
	 */
	public int weight = -1;
	// bits 0-2: horizontal (1 center, 5 right, else left); bits 4-6: vertical (16 center, 80 bottom, else top)
	public int gravity = 51;

	public int padX = 0;
	public int padY = 0;

	public LayoutParams()
	{
	}
	public LayoutParams(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final LayoutParams setMargins(int left, int top, int right,
			int bottom)
	{
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
		return this;
	}
	

}
