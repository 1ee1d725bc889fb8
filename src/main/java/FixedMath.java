/**
 * Fixed-point arithmetic with 6 fraction bits, so 64 stands for 1.0, plus table-driven
 * trigonometry on angles held as degrees times 64. sin folds any angle into the first quadrant and
 * indexes SIN by rounded whole degree, and cos reuses sin. atan2 divides y by x, then
 * binary-searches TAN for the degree.
 */
public final class FixedMath
{

	private static final int[] ATAN = {64, 173, 472, 1285, 3494};

	private static final short[] SIN = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42,
			43, 44, 45, 46, 46, 47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58,
			59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64};

	private static final int[] TAN = {
			0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29,
			30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60, 62, 65, 67, 69, 72,
			74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171,
			180, 191, 202, 216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444,
			7333, 33554431};

	private static int roundFixed(int value)
	{
		// Adds half a unit and clears the fraction bits: 96 (1.5) becomes 128 (2.0), while 95
		// becomes 64.
		return ((value + 32) & 0xffffffc0);
	}

	public static final int roundToInt(int value)
	{
		return roundFixed(value) >> 6;
	}

	public static final int fixedMilli(int whole, int thousandths)
	{
		// For example, 1 and 500 give 64 + 32000/1000 = 96, which is 1.5.
		return (whole << 6) + (thousandths << 6) / 1000;
	}

	public static final int mulFixed(int x, int y)
	{
		long X = x, Y = y;
		return (int) ((X * Y) >> 6);
	}

	public static final int divFixed(int x, int y)
	{
		// Shifting before dividing keeps 6 fraction bits in the quotient. A y of 0 throws
		// ArithmeticException.
		long X = (long) x << 6;

		X /= y;

		if (X > 2147483647L)
		{
			return 2147483647;
		}

		if (X < -2147483647L)
		{
			return -2147483647;
		}

		return (int) X;
	}

	private static int sqrtNewton(int a, int numberOfIterations)
	{
		if (a == 0) return 0;

		// The first guess is the mean of a and 1.0. For a = 256 (4.0) the guesses run 160, 131,
		// 128 (2.0).
		int guess = (a + 64) >> 1;

		for (int i = 0; i < numberOfIterations; i++)
		{
			int quotient = divFixed(a, guess);

			guess = (quotient + guess) >> 1;
		}

		return guess;
	}

	public static final int sqrt(int a)
	{
		return sqrtNewton(a, 16);
	}

	public static final int sin(int angle)
	{
		// 23040 is 360 degrees times 64.
		angle = angle % 23040;

		if (angle < 0)
		{
			angle = 23040 + angle;
		}

		if (angle <= (64 * 360 / 4))
		{
			return (SIN[roundToInt(angle)]);
		}

		if (angle <= (64 * 360 / 2))
		{
			// For example, 150 degrees (9600) reads SIN[30] = 32, which is 0.5.
			return (SIN[180 - roundToInt(angle)]);
		}

		if (angle <= (64 * 360 / 4 * 3))
		{
			return -(SIN[roundToInt(angle) - 180]);
		}

		return -(SIN[360 - roundToInt(angle)]);
	}

	public static final int cos(int angle)
	{
		return (FixedMath.sin((64 * 360 / 4) - angle));
	}

	private static int tableLookup(int y)
	{
		boolean isNegative = (y < 0);
		if (isNegative) y = -y;

		int leftIndex = 0;
		int rightIndex = (TAN.length - 1);

		// Keeps TAN[left] below y, at most TAN[right]. Ratios past the last entry still end at 90
		// degrees.
		while (leftIndex + 1 != rightIndex)
		{
			final int midIndex = (leftIndex + rightIndex) >> 1;

			if (y <= TAN[midIndex])
			{
				rightIndex = midIndex;
			} else
			{
				leftIndex = midIndex;
			}
		}

		// For example, y = 64 ends between TAN[45] = 62 and TAN[46] = 65 and returns 45 << 6 =
		// 2880.
		return (isNegative ? -leftIndex : leftIndex) << 6;
	}

	public static final int atan2(int y, int x)
	{
		if (x > 0) return tableLookup((FixedMath.divFixed(y, x)));

		// For example, y = x = -64 gives 45 degrees plus 180, which is 14400 (225 degrees).
		if (x < 0) return (64 * 360 / 2) + tableLookup((FixedMath.divFixed(y, x)));

		if (y > 0) return (64 * 360 / 4);

		return -(64 * 360 / 4);

	}

	public static final int[] diffVector(int x1, int y1, int x2, int y2)
	{

		return new int[] {x1 - x2, y1 - y2};
	}

	public static final int crossProduct(int[] v1, int[] v2)
	{
		return v1[0] * v2[1] - v1[1] * v2[0];
	}

}
