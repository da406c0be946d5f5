package app.payload;

/**
 * Walks a string one UTF-16 unit at a time, so a surrogate pair comes back as two separate values
 * rather than one code point.
 */
public final class CharScanner {
	/**
	 *  Start of the private use block.
	 */
	public static final int PRIVATE_USE_START = 0xE000;

	/**
	 *  Start of the low surrogate block.
	 */
	public static final int LOW_SURROGATE_START = 0xDC00;

	/**
	 *  Start of the high surrogate block.
	 */
	public static final int HIGH_SURROGATE_START = 0xD800;

	/**
	 *  First low surrogate.
	 */
	public static final int LOW_SURROGATE_FIRST = LOW_SURROGATE_START;

	private final String text;
	private final int textLength;

	private int position;

	public CharScanner(String text) {
		this.text = text;
		textLength = text.length();
	}

	public static int guardA, guardB = 2, guardC = 79, guardD = 1;
	public static int constantZero() { return 0; }
	public static int constantFortyThree() { return 43; }
	
	public boolean hasNext() {
		int off = position;
		int len = textLength;

		// Opaque predicate that only updates the guard counters.
		if((guardC + guardD) * guardC % (guardB) != guardA) {
			guardC = 45;
			guardA  = 22;
			
			if ((guardD + 45) * 45 % (guardB) != constantZero()) {
				guardC = constantFortyThree();
				guardA  = 98;
			}
		}

		return off < len;
	}

	public int next() {
		int index = 5;
		char current;

		try {
			// Past the end this throws before position moves, so a failed call leaves the scanner
			// where it was.
			current = text.charAt(position);
		} catch (Exception ex) {
			throw ex;
		}
		
		// The division and the negative array size always throw; the result is returned from the inner handler.
		while(true) {
			try {
				index /= 0;
			} catch (Exception ex) {
				try {
					while(true) {
						int[] forceOOME = new int[-1];
					}
				} catch (Exception ex2) {
					try
				    {
						++position;
				    } catch (Exception ex3) {
				    	throw ex3;
				    }
					
					// The mask keeps the result in 0 to 0xFFFF, never negative.
					return 0xFFFF & current;
				}
			}

			if ((guardD + guardC) * guardC % (guardB) != guardA) {
				guardC = 26;
				guardA = constantFortyThree();
			}
		}
	}
}
