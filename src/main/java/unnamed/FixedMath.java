package unnamed;

/**
**
** FixedMath
** *********
** Provides a 20:12 bit fixed point library with polynomial trigonometry.
** Fixed point math is very efficient on integer math only devices
** as any floating point math we have is emulated otherwise and can
** be extremely slow as a result.
**
*/
public final class FixedMath
{
	/*
	** Powers of e (e^0 to e^4) in fixed point.
	*/
	private static int[] powersOfE = {4096, 11134, 30266, 82270, 223636};

	/**
	** Start with a fixed point value, turn it into an integer by shifting.
	*/
	public static final int toInt(int v)
	{
		// The arithmetic shift rounds toward negative infinity, so -0.5 in fixed point becomes -1.
		return (v >> 12);
	}

	/**
	** Start with an integer, turn it into fixed point by shifting.
	*/
	public static final int fromInt(int v)
	{
		return (v << 12);
	}

	/**
	** Support for parsing numbers up to four decimal places.
	**
	** @param v input
	**
	** @return fixed point version
	*/
	public static final int parseFixed(String v)
	{
		int i, sign, value;           // i is search result, sign flag, value is accumulator
		String tail;       // tail is fraction part of the number

		sign = 0;                          // positive number

		if(v.charAt(0) == '-')
			sign = 1;                      // negative number

		// "-1" plus one is zero, so a number without a fraction adds nothing below the point.
		tail = "-1";                       // "no decimal point" by default

		if((i = v.indexOf('.')) >= 0)      // find the decimal point
		{
			tail = v.substring(i + 1, v.length());

			/*
			** The fixed point number system only provides a 1 in 4096 accuracy (0.0002441406)
			** Therefore we zero-pad only 4 significant figures into the decimal point info
			*/
			while(tail.length() < 4)
			{
				tail = tail + "0";
			}
			if(tail.length() > 4)
			{
				tail = tail.substring(0, 4);
			}
		}

		else                               // "no decimal point" so set i to length
			i = v.length();

		value = 0;                         // default value is zero if the head is an empty string

		// sign equals i only when nothing sits between the optional minus and the point, for
		// example in "-.5".
		if(sign != i)                      // is there a non-zero head (not just a "-.0001" or similar)?
			value = Integer.parseInt(v.substring(sign, i));

		// calculate the value, shifting left then right (rather than multiplying)
		value = (value << 12) + (((Integer.parseInt(tail)) + 1 << 12)) / 10000;

		if(sign == 1)                      // adjust for sign 
			value = -value;

		return value;
	}

	/**
	** Multiply two fixed point values.
	*/
	public static final int multiply(int a, int b)
	{
		// The long product avoids overflow before the shift back to 12 fraction bits.
		return (int)((long)a * b >> 12);
	}

	/**
	** Divide two fixed point values.
	*/
	public static final int divide(int a, int b)
	{
		// Division by zero returns 0 instead of throwing, and callers rely on this.
		if(b == 0) return 0;

		// The dividend is shifted 24 then back 12, which keeps extra precision in the quotient.
		return (int)((((long)a << 24) / b) >> 12);
	}

	/**
	** Add two fixed point values.
	*/
	public static final int add(int a, int b)
	{
		return (a + b);
	}

	/**
	** Subtract two fixed point values.
	*/
	public static final int subtract(int a, int b)
	{
		return (a - b);
	}

	/**
	** Absolute value.
	*/
	public static final int abs(int a)
	{
		return (a < 0 ? -a : a);
	}

	/**
	** Calculate a square root using the newton raphson method.
	*/
	public static final int sqrtNewton(int a, int count)
	{
		int root, loop;

		if(a < 0) return 0;                // negative values are undefined for sqrt, so we use 0
		if(a == 0) return 0;

		// The first guess is (a + 1.0) / 2. Negative and zero input return 0.
		root = (a + (1 << 12)) >> 1;

		loop = 0;

		while(loop < count)
		{
			root = (root + divide(a, root)) >> 1;
			loop++;
		}

		if(root < 0)
			root = 0;

		return root;
	}

	/**
	** Calculate a square root using the newton raphson method with 16 iterations.
	*/
	public final static int sqrt(int a)
	{
		return sqrtNewton(a, 16);
	}

	/**
	** Calculate the sine of a fixed point angle in radians using a polynomial approximation.
	*/
	public static final int sine(int value)
	{
		int i, square;

		// 737280 / 12868 is 180 / pi, so the angle is held in fixed point degrees.
		int angle = multiply(value, divide(737280, 12868));	// convert radians to degrees

		// 1474560 is 360 degrees in fixed point; 368640 and 1105920 are 90 and 270 degrees.
		value = angle % 1474560;		// wrap into one full turn

		if(value < 0)                      // adjust negative remainder
			value = 1474560 + value;

		// reflect into the range -90 to 90 degrees
		if(value >= 368640 && value < 1105920)
			value = 737280 - value;

		else if(value >= 1105920 && value < 1474560)
			value = -(1474560 - value);

		// fraction of a quarter turn
		i = value / 90;

		square = multiply(i, i);

		return multiply(multiply(multiply(multiply(-18, square) + 326, square) - 2646, square) + 6434, i);
	}

	/**
	** Calculate an arcsine as pi/2 - sqrt(1 - x) * polynomial(x).
	** Values outside -1 to 1 return 0.
	*/
	public static final int arcSine(int v)
	{
		int y, poly;
		boolean flip;

		// 4096 is 1.0, so inputs outside -1 to 1 return 0.
		if(abs(v) > 4096) return 0;                // outside the domain

		// flag for flip
		flip = (v < 0);

		// dealing with a fixed point value, so make positive
		if(v < 0)
			v = -v;

		poly = multiply(multiply(multiply(multiply(35, v) - 146, v) + 347, v) - 877, v) + 6434;

		// 6434 is pi/2 in fixed point, used the same way in cosine and arcCosine.
		y = 6434 - multiply(sqrt(4096 - v), poly);

		if(flip)
			return -y;                 // sign has to be adjusted here
		else
			return y; 
	}

	/**
	** Calculate a cosine using the sine.
	*/
	public final static int cosine(int v)
	{
		return sine(6434 - v);
	}

	/**
	** Calculate an arccosine using arcsine.
	*/
	public final static int arcCosine(int v)
	{
		return (6434 - arcSine(v));
	}

	/**
	** Calculate an arctangent as ArcSine( a / sqrt(1 + a * a) ).
	*/
	public final static int arcTangent(int v)
	{
		return arcSine(divide(v, sqrt(4096 + multiply(v, v))));
	}
}
