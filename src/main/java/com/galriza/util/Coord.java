/*
 * Holds a mutable integer x,y grid point that can be copied from another Coord at construction or
 * later through setLocation.
 */
package com.galriza.util;

//-----------------------------------------------------------------------------
// Coord: an integer grid point
//-----------------------------------------------------------------------------
public class Coord {
	private int x;
	private int y;

	public Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Coord(Coord c) {
		this(c.getX(), c.getY());
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public void setLocation(Coord c) {
		x = c.getX();
		y = c.getY();
	}

	public boolean equals(Object o) {
		// Rejects null and non-Coord objects, since instanceof is false for null.
		if (! (o instanceof Coord)) return false;
		Coord c = (Coord)o;
		return (x == c.getX()) && (y == c.getY());
	}
}
