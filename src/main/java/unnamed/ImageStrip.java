package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A strip of equally sized tiles cut from one image.
 */
public final class ImageStrip
{
    // The Image frames.
	private Vector frames = new Vector();
		
	/**
	 * The dimensions of the "tile". Calculated automatically when loading.
	 */
	public int tileWidth = 0;
	public int tileHeight = 0;

	static {
		MultiME.classLoaded("i");
	}
		
	public ImageStrip()
	{
		
	}
	
	/**
	 * Get an image frame safely.
	 */
	public final Image getFrame(int frameIndex) {
		try {
			return (Image)frames.elementAt(frameIndex);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * How many frames there are in the strip?
	 */
	public final int size() {
		return frames.size();
	}
	
  /**
  * The method for loading an image strip.
  */
	public final void load(String file, int tileWidth, int tileHeight)
	{
		try {
			// Open & decode
			Image baseImg = MultiME.createImage(file, "i");
						
			// Get data
			int h = baseImg.getHeight();
			int w = baseImg.getWidth();
			
			// Is the tile size known?
			if (tileWidth == -1) {
				// Use the smaller side of the image
				tileWidth = Math.min(h, w);
			}

			if (tileHeight == -1) {
				// One row: the height of the image is the tile height.
				tileHeight = h;
			}

			// Store the tile size
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			
			// Add all frames in the image as single instances of Image
									
			// Iterate over the Image
			for (int y = 0; y + tileHeight <= h; y += tileHeight) {
				for (int x = 0; x + tileWidth <= w; x += tileWidth) {
					Image frame = Image.createImage(baseImg, x, y, tileWidth, tileHeight, 0);
					frames.addElement(frame);
				}
			}
												
		} catch (Throwable t) {
			// Passes the original throwable up unwrapped. fromResource then swallows Exceptions
			// and returns a strip holding whatever frames were already added.
			throw rethrow(t);
		}
	}
	
	public static ImageStrip fromResource(String name)
	{
		ImageStrip strip = new ImageStrip();

		try {
			strip.load(name, -1, -1);
		} catch (Exception e) {
		}

		return strip;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("i");
	}
	
	public static void staticSuperCleaningRoutine() {
	}

	// Passes any throwable on unchanged, checked or not
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
