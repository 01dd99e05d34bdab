package de.ixnovo.kondad2.client.gui.model;

import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractListModel;

/**
 * Listenmodell, das seine Einträge aus einem Set bezieht.
 *
 * @param <T> Typ der Einträge
 */
@SuppressWarnings("serial")
public abstract class KondadListModel<T> extends AbstractListModel<T> {

	final private Set<T> values;

	protected KondadListModel(Set<T> values) {
		super();
		this.values = values;
	}

	@Override
	public T getElementAt(int index) {
		T returnValue = null;

		int i = 0;
		for (T value : values) {
			if (index == i) {
				returnValue = value;
				break;
			}
			i++;
		}

		return returnValue;
	}

	@Override
	public int getSize() {
		return values.size();
	}

	public int indexOf(T elem) {
		int returnValue = -1;
		int i = 0;

		for (T value : values) {
			if (value.equals(elem)) {
				returnValue = i;
				break;
			}
			i++;
		}

		return returnValue;
	}

	public boolean removeElement(T obj) {
		// The index must be taken before the removal, or the element can no longer be found.
		// Listeners are only notified when the element was present.
		final int index = indexOf(obj);
		final boolean rv = values.remove(obj);

		if (index >= 0) {
			super.fireIntervalRemoved(this, index, index);
		}

		return rv;
	}

	public void addElement(T obj) {
		// Fires an add event only when the set did not hold the element, at its place in the set.
		if (values.add(obj)) {
			final int index = indexOf(obj);
			super.fireIntervalAdded(this, index, index);
		}
	}

	public void addAll(final Collection<T> collection){
	    // Sends no event, so listeners must be refreshed some other way.
	    values.addAll(collection);
	}
	
	public Collection<T> getElements(){
	    return values;
	}
}
