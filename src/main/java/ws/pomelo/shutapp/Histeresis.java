/*
 * Holds a one-shot flag: put sets it, and get returns true once and clears it, so a second get
 * without another put returns false.
 */
package ws.pomelo.shutapp;

public class Histeresis<T> {
	boolean inside = false, changed = true;
	private T t;

	public void put() {
		inside = true;
	}

	public boolean get() {
		 boolean ret = false;
		 if(inside) {
			 inside = false;
			 ret = true;
		 }
		return ret;
	}

}
