/*
 * Holds an immutable width, height, depth and scale with value equality; the two-argument
 * constructor defaults depth to 0 and scale to 1, so ZERO has zero width and height, depth 0 and
 * scale 1.
 */
package app.layout;

import app.common.ValueObject;

/**
 * 	Immutable value made of width, height, depth and scale.
 */
public final class ScaleSpec implements ValueObject {

	public static final ScaleSpec ZERO = new ScaleSpec(0, 0); 
	
	public final float scale;
	public final int width;
	public final int height;
	public final int depth;

	public ScaleSpec(int width, int height, int depth, float scale) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.scale = scale;
	}

	public ScaleSpec(int width, int height) {
		this(width, height, 0, 1f);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof ScaleSpec)) {
			return false;
		} else {
			ScaleSpec sp = (ScaleSpec)obj;
			return !(this.width != sp.width || this.height != sp.height 
				|| this.depth != sp.depth || this.scale != sp.scale);
		}
	}

	@Override
	public int hashCode() {
		// Starts from 217 and multiplies by 31 before adding each next field, with scale as its
		// raw float bits; int overflow wraps silently. Example: 1, 2, 0, 1f gives 6496360 plus
		// floatToRawIntBits(1f).
		return (((217 + this.width) * 31 + this.height) * 31 + this.depth) * 31
			+ Float.floatToRawIntBits(this.scale);
	}
}
