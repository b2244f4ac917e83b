package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/** 
 * <b>hxshared</b> is a sort of utility class and nothing more.
 */
public class hxshared
{
	// True when the total memory is low; garbage is then collected explicitly
	private static boolean lowMemory;
	
	static {
		MultiME.classLoaded("hxshared");
	}
	
  /** 
  * Image + graphics => filled, clipped screen area
  */
	public static final void fillImage(Image img, Graphics g, int color) {    
		int w = img.getWidth();
		int h = img.getHeight();
		g.setColor((color >> 16) & 255, (color >> 8) & 255, (color) & 255);
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);
	}

	public static final void collectGarbage() {
		if (lowMemory) {
			System.gc();
		}
	}
	
	public static final void sleep(int millis) {
		try {
			Thread.currentThread();
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}
	
	public static final int swapEndian(int value) {
		// Reverses the byte order of an int; for example 0x11223344 becomes 0x44332211. The top
		// byte is masked after the signed shift so sign extension cannot leak into the low bytes.
		return ((value & 0xFF) << 24) | ((value & 0xFF00) << 8) | (((value & 0xFF0000) >> 8)) | ((value >> 24) & 0xFF);
	}
	
	public static final int countFields(String src) {

		int pos = 0;
		int fields = 1;

		while (true) {
			pos = src.indexOf('|', pos);

			// The test is pos >= 0, so a '|' at index 0 is counted as well; "a|b|c" gives 3 and
			// an empty string gives 1.
			if (pos >= 0) {
				fields++;
				pos++;
			} else {
				return fields;
			}
		}

	}

	public static final String splitField(String src, int index) {

		int currentIndex = 0;
		int startPos = 0;
		int pos = 0;

		while (true) {
			pos = src.indexOf('|', pos);

			if (currentIndex == index) {
				if (pos == -1) {
					pos = src.length();
				}

				// The last field runs to the end of the string, so "a|b" with index 1 gives "b".
				return src.substring(startPos, pos);
			} else {
				pos++;
				startPos = pos;
				currentIndex++;

				// Once indexOf has returned -1, pos++ makes it 0, so running out of separators
				// before reaching index returns null.
				if (pos <= 0) {
					return null;
				}
			}
		}
	}
	
  /**
   * Converts the String to bytes using the detected encoding.
   */
	public static final byte[] toBytes(String str)
	{
		switch (charsetMode) {
			default: // default
				return str.getBytes();
				
			case 1: // try LATIN1 "charset"
				try {
					return str.getBytes("ISO-8859-1");

				} catch (Exception e) {
					return null;
				}
  	
			case 2: // LATIN1 by hand
				int l = str.length();
				byte[] arr = new byte[l];
								
				for (int i=0; i<l; i++) {
					// The cast keeps only the low 8 bits, so characters above 255 are truncated
					// rather than replaced.
					arr[i] = (byte)(str.charAt(i));
				}
				
				return arr;
		}
	}
	
	/**
	* Converts the bytes to a String using the detected encoding.
	*/
	public static final String fromBytes(byte[] bytes,
																			 int offset,
																			 int count)
	{
		switch (charsetMode) {
			default: // default
				return new String(bytes, offset, count);
				
			case 1: // try LATIN1 "charset"
				try {
					return new String(bytes, offset, count, "ISO-8859-1");
				
				} catch (Exception e) {
					return null;
				}
				
			case 2: // use custom LATIN1
				StringBuffer buf = new StringBuffer(count);

				for (int i=0; i<count; i++) {
					// Masking with 255 maps the signed byte to 0..255, the ISO-8859-1 code point.
					buf.append((char)(bytes[offset + i] & 255));
				}
			
				return buf.toString();
		}
	}
	
	public static int roundUpTo8(int length)
	{
		// Rounds up to a multiple of 8, for example 13 becomes 16 and 16 stays 16. Large values
		// near Integer.MAX_VALUE overflow.
		return ((length + 7) / 8) * 8;
	}
	
	public static void drawInvertedRegion(int x,
										  int y,
										  int width,
										  int height,
										  Image image,
										  Graphics g)
	{
		// The buffer holds width*height pixels, and the scan length passed to getRGB and drawRGB
		// is width, so rows are packed tightly.
		int length = width * height;
		int data[] = new int[length];
		
		// Reset the clip to the whole image.
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		image.getRGB(data, 0, width, x, y, width, height);
		
		for (int i = 0; i < length; i++) {
			// XOR inverts only the RGB bits. The alpha byte is then forced to opaque, although
			// drawRGB is called with processAlpha false.
			data[i] = data[i] ^ 0xFFFFFF;
			data[i] |= 0xFF000000;
		}
		
		g.drawRGB(data, 0, width, x, y, width, height, false);
	}
	
	// Singleton & data
	
	public static int[] intPalette =
			{
				0x000000, 0xFFFFFF, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080,
				0x808080, 0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF
			};
	
	/**
	 * Building the instance runs the constructor, which sets lowMemory and charsetMode when the
	 * class is initialised.
	 */
	private static hxshared instance = new hxshared();
	
	// Set by detectCharset(): 0 = default decoding, 1 = ISO-8859-1 charset, 2 = conversion by hand
	private static byte charsetMode;
	
	/**
	 * Decodes byte 178 as ISO-8859-1 and checks that it comes back as char 178. This picks the
	 * conversion mode used by toBytes and fromBytes.
	 */
	private static void detectCharset()
	{
		byte[] b = new byte[1];
		b[0] = (byte) 178;

		try {
			String decoded = new String(b, 0, 1, "ISO-8859-1");
	  		
			if (decoded == null) throw new Exception();
	  		
			if (decoded.charAt(0) != 178) {
				charsetMode = 2; // LATIN1 decodes wrongly = convert by hand
			} else {
				charsetMode = 1; // LATIN1 works = use the charset
			}

		} catch (Exception e) {
			// The charset is not supported - check whether the default
			// decoding gives the right character.
			String testString = new String (b, 0, 1);
			
			if ((testString == null) || (testString.length() != 1) || (testString.charAt(0) != (char)178)) {
				charsetMode = 2; // convert by hand
			} else {
				charsetMode = 0;
			}
		}
	}
	
	hxshared()
	{
		// Below 300000 bytes of total memory, collectGarbage calls System.gc; otherwise it does
		// nothing.
		lowMemory = (Runtime.getRuntime().totalMemory() < 300000L);
		detectCharset();
	}
	
	private static String configText = null;
	
	/**
	 * Image loading
	 */
	public static Image loadImage(String fileName) throws Exception
	{
		TMyFile myFile = TMyResourceFile.open(fileName);

		// Read the image data
		int length = myFile.size;
		byte[] bytes = new byte[length];
		myFile.read(bytes, 0, length);
		myFile.close();
	
		// Decode the image
		Image image = null;
		image = Image.createImage(bytes, 0, length);
		
		// ...and return it.
		return image;
	}
	
	/**
	 * Gets a value from the program config file. If an error occurs, or there is no such value,
	 * null is returned.
	 */
	public static final String getConfigValue(String key)
	{
		// Load the config if needed
		if (configText == null) {
			try {
				TMyFile myFile = TMyFile.open("resource:res/config.txt");
				// Read the config data
				int length = myFile.size;
				byte bytes[] = new byte[length];
				myFile.read(bytes, 0, length);
				// The config is decoded with the platform default encoding and cached. A failed
				// read leaves configText null, so the next call tries again.
				configText = new String(bytes, 0, length);
				myFile.close();

			} catch (Exception e) {
				// The config could not be read - there is no value.
				return null;
			}
		}
		
		// Find the key
		int pos = configText.indexOf(key + ": ");

		// If the key was not found, return null
		if (pos == -1) {
			return null;
		}
		
		// Find the value
		pos += (key.length() + 2);
		
		// Look for a CR and a LF
		int charPos = configText.indexOf('\r', pos);
		int charPos2 = configText.indexOf('\n', pos);
		
		// Set charPos according to which char came first
		if (charPos2 != -1 && (charPos == -1 || charPos2 < charPos)) {
			// Cuts the value at whichever line break comes first, CR or LF.
			charPos = charPos2;
		}
		
		// If charPos is -1, it means both CR and LF were missing => set it to the end of the whole string
		if (charPos == -1) {
			charPos = configText.length();
		}
		
		// Return the rest of the line
		return configText.substring(pos, charPos); 
	}
	
	public static boolean isKeyBound(String buttonName, int code1, int code2, boolean isMJ)
	{
		// Menu keys have their own entries
		if (isMJ) {
			buttonName = "MENU" + buttonName;
		}
		
		// Read configuration text line
		String keyValue = getConfigValue("KEY_" + buttonName);
		
		// Check if the request could be found
		if (keyValue == null) {
			return false;
		}
		
		keyValue = keyValue.trim();
		
		// This should look something like this:
		// 116, 115;32, 51, 53
		// If we find a ';' on the line, also find the second code
		
		int mjIndex = keyValue.indexOf(";");
		String key1;
		String key2;
		
		if (mjIndex >= 0) {
			key1 = keyValue.substring(0, mjIndex);
			key2 = keyValue.substring(mjIndex + 1);
			
		} else {
			key1 = keyValue;
			key2 = "";
		}
			
		String code1str = String.valueOf(code1);
		
		// Matches code1 as a whole entry of the comma-separated list, so 5 does not match 51.
		// A single space after a comma is also accepted, so entries like " 51" match.
		if (key1.equals(code1str) ||
			key1.startsWith(code1str + ',') ||
			key1.indexOf(',' + code1str + ',') >= 0 || key1.indexOf(", " + code1str + ',') >= 0 ||
			key1.endsWith(',' + code1str) || key1.endsWith(", " + code1str)) {
			return true;
		}
					
		// Check the second key code
		String code2str = String.valueOf(code2);
									
		if (key2.equals(code2str) ||
			key2.startsWith(code2str + ',') ||
			key2.indexOf(',' + code2str + ',') >= 0 || key2.indexOf(", " + code2str + ',') >= 0 ||
			key2.endsWith(',' + code2str) || key2.endsWith(", " + code2str)) {
			return true;
		}
						
		// No match
		return false;
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("hxshared");
		intPalette = (new int[] {0x000000, 0xFFFFFF, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080, 0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF});
		// Re-runs the static initialisation, so the charset and memory checks happen again and the
		// config will be reloaded.
		instance = new hxshared();
		configText = null;
	}
	
	public static void staticSuperCleaningRoutine() {
		lowMemory = false;
		charsetMode = (byte)0;
		configText = null;
	}
}
