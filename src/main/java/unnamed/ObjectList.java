/*
 * Growable array list of non-null objects: add appends and grows the array by a fixed step when it
 * is full, get and removeAt reject indices outside 0 to size - 1, and removeAt shifts the later
 * items left to close the gap.
 */
package unnamed;

public final class ObjectList
{
	private Object[] items;
	private int growth;
	public int size;

	public ObjectList() {
		this(32, 32);
	}
	public ObjectList(final int initialCapacity, final int growth) {
		this.items = new Object[initialCapacity];
		this.growth = growth;
	}	
	
	public final Object get(final int index) {
		if (index >= 0 && index < this.size) {
			return this.items[index];
		}
		throw new IndexOutOfBoundsException("");
	}

	public final Object removeAt(final int index) {
		if (index >= 0 && index < this.size) {
			final Object removed = this.items[index];
			int i = index + 1;
			while (i < this.size) {
				this.items[i - 1] = this.items[i];
				++i;
			}

			// The vacated last slot is cleared, so the removed object can be collected.
			this.items[--this.size] = null;
			return removed;
		}
		throw new IndexOutOfBoundsException("");
	}

	public final void clear() {
		int i = 0;
		while (i < this.size) {
			this.items[i] = null;
			++i;
		}
		this.size = 0;
	}

	public final void add(final Object item) {
		// Null is rejected, so get never returns null for a valid index.
		if (item == null) {
			throw new IllegalArgumentException("");
		}
		if (this.size >= this.items.length) {
			this.grow();
		}
		this.items[this.size] = item;
		++this.size;
	}

	private void grow() {
		final int oldLength;
		int newLength;
		// With the defaults, 32 grows to 64; a growth step of 0 still adds one slot, so add cannot
		// overflow the array.
		if ((newLength = (oldLength = this.items.length) + this.growth) == oldLength) {
			++newLength;
		}
		final Object[] newItems = new Object[newLength];
		System.arraycopy(this.items, 0, newItems, 0, this.size);
		this.items = newItems;
	}	
	
	
}
