/*
 * Remembers the last value given and reports whether a new one differs by reference (==, not
 * equals). An instance from the no-argument constructor reports its first value as changed.
 */
package ws.pomelo.shutapp;

public class Changed<T> {
	private boolean initied = false;
	private boolean changed = true;
	private T t;

	Changed() {
	}

	Changed(T t) {
		this.initied = true;
		this.t = t;
	}

	public boolean changed(T newT) {
		if (t == newT && initied)
			changed = false;
		else {
			t = newT;
			initied = true;
			changed = true;
		}
		return changed;
	}

	public boolean put(T newT) {
		return changed(newT);
	}

	public T getValue() {
		return t;
	}

	public boolean changed() {
		return changed;
	}
}
