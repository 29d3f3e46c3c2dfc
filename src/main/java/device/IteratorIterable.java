package device;

import java.util.Iterator;

/*
	Un objeto Iterable adaptado a partir de un iterador
*/
public final class IteratorIterable<T> implements Iterable<T> {
	/*
		Propiedades
	*/
	private Iterator<T> iterator;

	/*
		Constructor
	*/
	public IteratorIterable ( Iterator<T> iterator )
	{
		this.iterator = iterator;
	}

	/*
		Devuelve el iterador
	*/
	@Override
	public Iterator<T> iterator() {
		// The same iterator is returned every time, so only the first loop sees all elements.
		return iterator;
	}
}
