/*
 * Holds a single shared, fixed Date constant built from an epoch-millisecond value.
 */
package a;

import java.util.Date;

public abstract class Timestamps {
	public static final Date TIMESTAMP = new Date(1723162766282L);
}
