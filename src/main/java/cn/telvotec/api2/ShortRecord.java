/*
 * Mutable holder for one short, starting at zero, with a package-private constructor.
 */
package cn.telvotec.api2;

public final class ShortRecord {
	public short value = 0;

	ShortRecord() {
	}
}
