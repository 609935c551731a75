package unnamed;

/**
**
** Vector2
** *******
** A simple Vector for 2D work using fixed point math.
**
*/
public final class Vector2
{
	//
	// angle conversion values
	//
	private static final int pi     = FixedMath.parseFixed("3.14159265");
	/**
	 * Radians-to-degrees factor (180 / pi) in 20:12 fixed point.
	 */
	private static final int degreesPerRadian = FixedMath.parseFixed("57.29577951");

	//
	// variables
	//
	public int x;
	public int y;

	/**
	**
	** Ctor
	** ****
	** Default constructor
	**
	*/
	public Vector2()
	{
		// default vector
		this.x = FixedMath.fromInt(0);
		this.y = FixedMath.fromInt(0);
	}

	/**
	**
	** Ctor
	** ****
	** Create a vector with the given parameters (in fixed point math)
	**
	** @param x x coordinate of the vector
	** @param y y coordinate of the vector
	**
	*/
	public Vector2(int x, int y)
	{
		// setup the vector as provided
		this.x = x;
		this.y = y;
	}

	/**
	**
	** set
	** ***
	** Copy the coordinates of the given Vector.
	**
	** @param v vector to copy
	**
	*/
	public final void set(Vector2 v)
	{
		this.x = v.x;
		this.y = v.y;
	}

	/**
	**
	** magnitude
	** *********
	** Calculates the magnitude of this vector as sqrt((x * x) + (y * y)).
	** The magnitude represents the speed or strength of the vector regardless of direction.
	**
	** @return magnitude of vector
	**
	*/
	public final int magnitude()
	{
		return FixedMath.sqrt(FixedMath.add(FixedMath.multiply(this.x, this.x), FixedMath.multiply(this.y, this.y)));
	}

	/**
	**
	** distanceBetween
	** ***************
	** Calculates the distance between the 2 given vectors.
	** Uses the following formula: sqrt(sqr(x1 - x2) + sqr(y1 - y2))
	**
	** @param v1 first vector
	** @param v2 second vector
	**
	** @return distance between the two vectors
	**
	*/
	public static final int distanceBetween(Vector2 v1, Vector2 v2)
	{
		int dist;
		dist = 0;

		// Squares of differences past about 32767 px overflow the 32-bit result; a negative sum is
		// returned as 0.
		dist = FixedMath.add(FixedMath.multiply(FixedMath.subtract(v2.x, v1.x), FixedMath.subtract(v2.x, v1.x)), FixedMath.multiply(FixedMath.subtract(v2.y, v1.y), FixedMath.subtract(v2.y, v1.y)));

		if(dist < 0)
			return 0;
		else
			return FixedMath.sqrt(dist);
	}

	/**
	**
	** angleBetween
	** ************
	** Calculates the angle between this vector and the given one.
	** The result is in degrees and uses the following formula: cosineAngle = ((V1.x * V2.x) + (V1.y * V2.y)) / (V1.magnitude * V2.magnitude)
	**
	** @param v other vector
	**
	** @return angle between the two vectors
	**
	*/
	public final int angleBetween(Vector2 v)
	{
		// The result is arccos(dot / (|a| |b|)) * 180 / pi, truncated to whole degrees. A zero
		// length vector makes divide return 0, which gives 90 degrees.
		return FixedMath.toInt(FixedMath.multiply(FixedMath.fromInt(180), FixedMath.divide(FixedMath.arcCosine(FixedMath.divide(FixedMath.add(FixedMath.multiply(this.x, v.x), FixedMath.multiply(this.y, v.y)), FixedMath.multiply(FixedMath.sqrt(FixedMath.add(FixedMath.multiply(this.x, this.x), FixedMath.multiply(this.y, this.y))), FixedMath.sqrt(FixedMath.add(FixedMath.multiply(v.x, v.x), FixedMath.multiply(v.y, v.y)))))), pi)));
	}

	/**
	**
	** bearingTo
	** *********
	** Calculate the angle from this vector to the given one, in fixed point degrees.
	**
	** @param v target vector
	**
	** @return angle between the two vectors
	**
	*/
	public final int bearingTo(Vector2 v)
	{
		int bearing;

		// divide returns 0 when x is equal, so vertical targets have no slope: straight up is 90
		// and straight down 270.
		if(v.x == this.x && v.y != this.y)
		{
			return FixedMath.fromInt(v.y < this.y ? 90 : 270);
		}

		// The slope is negated because screen y grows downward.
		bearing = FixedMath.multiply(degreesPerRadian, -FixedMath.arcTangent(FixedMath.divide(FixedMath.subtract(v.y, this.y), FixedMath.subtract(v.x, this.x))));

		// Up-right keeps the raw bearing, the left half-plane (straight left included) adds 180,
		// and the rest add 360 to land in 0 to 360.
		if(v.y < this.y && v.x > this.x)
		{
			return bearing;
		}
		else if(v.x < this.x)
		{
			return FixedMath.add(bearing, FixedMath.fromInt(180));
		}
		else
		{
			return FixedMath.add(bearing, FixedMath.fromInt(360));
		}
	}
}
