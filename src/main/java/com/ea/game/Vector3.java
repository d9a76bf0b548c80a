/*
 * Mutable integer vector of three components, used with ResourceManager's 16.16 fixed-point
 * helpers. Every operation works in place on the receiver, and readFrom and writeTo store it as
 * three ints in x, y, z order.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Vector3 {
	public int x;
	public int y;
	public int z;

	Vector3() {
	}

	// the arguments are ignored; the vector starts at zero
	Vector3(int x, int y, int z) {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}

	final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	final void copyFrom(Vector3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	final void clear() {
		this.x = this.y = this.z = 0;
	}

	final void add(Vector3 v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
	}

	final void setSum(Vector3 first, Vector3 second) {
		this.x = first.x + second.x;
		this.y = first.y + second.y;
		this.z = first.z + second.z;
	}

	final void subtract(Vector3 v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
	}

	final void setDifference(Vector3 first, Vector3 second) {
		this.x = first.x - second.x;
		this.y = first.y - second.y;
		this.z = first.z - second.z;
	}

	/**
	 * Multiplies each component by a 16.16 scalar, so 32768 halves the vector.
	 */
	final void scale(int scalar) {
		this.x = ResourceManager.fixedMultiply(this.x, scalar);
		this.y = ResourceManager.fixedMultiply(this.y, scalar);
		this.z = ResourceManager.fixedMultiply(this.z, scalar);
	}

	final void addScaled(Vector3 v, int scalar) {
		this.x += ResourceManager.fixedMultiply(v.x, scalar);
		this.y += ResourceManager.fixedMultiply(v.y, scalar);
		this.z += ResourceManager.fixedMultiply(v.z, scalar);
	}

	/**
	 * The result is itself in 16.16, so compare it with squared thresholds in the same format, as
	 * Squad does with 608851.
	 */
	final int lengthSquared() {
		return ResourceManager.fixedMultiply(this.x, this.x) + ResourceManager.fixedMultiply(this.y, this.y) + ResourceManager.fixedMultiply(this.z, this.z);
	}

	/**
	 * Divides by the length through its reciprocal and returns the length measured before scaling.
	 */
	final int normalize() {
		int len = ResourceManager.fixedRoot(this.lengthSquared());
		int inv = ResourceManager.fixedReciprocal(len);
		this.x = ResourceManager.fixedMultiply(this.x, inv);
		this.y = ResourceManager.fixedMultiply(this.y, inv);
		this.z = ResourceManager.fixedMultiply(this.z, inv);
		return len;
	}

	/**
	 * Axis 0 is x, 1 is y, and any other value selects z; setComponent follows the same rule.
	 */
	final int getComponent(int axis) {
		return axis == 0 ? this.x : (axis == 1 ? this.y : this.z);
	}

	final void setComponent(int axis, int value) {
		if (axis == 0) {
			this.x = value;
		} else if (axis == 1) {
			this.y = value;
		} else {
			this.z = value;
		}

	}

	public final void readFrom(DataInputStream in) throws IOException {
		this.x = in.readInt();
		this.y = in.readInt();
		this.z = in.readInt();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.x);
		out.writeInt(this.y);
		out.writeInt(this.z);
	}
}
