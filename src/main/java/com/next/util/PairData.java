/*
 * Holds two public, mutable values of independent types side by side.
 */
package com.next.util;

/**
 * Two values kept together, as makePair hands them to makeHashMap.
 */
public class PairData<L, Res> {
	public L a;
	public Res b;

	public PairData(L a, Res b) {
		this.a = a;
		this.b = b;
	}
}
