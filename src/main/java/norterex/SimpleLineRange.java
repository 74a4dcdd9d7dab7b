/*
 * An immutable pair of line ranges, one on the left side and one on the right, read through
 * LineRange.
 */
package norterex;

record SimpleLineRange(int leftStart, int leftEnd, int rightStart, int rightEnd) implements LineRange {

	@Override
	public int getLeftStart() {
		return leftStart;
	}

	@Override
	public int getLeftEnd() {
		return leftEnd;
	}

	@Override
	public int getRightStart() {
		return rightStart;
	}

	@Override
	public int getRightEnd() {
		return rightEnd;
	}
}
