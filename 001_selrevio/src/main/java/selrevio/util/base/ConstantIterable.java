/*
 * Iterates over a vector without allowing removal. The vector is wrapped, not copied, so later
 * changes to it show through.
 */
package selrevio.util.base;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

// vue en lecture seule d'un vecteur
public class ConstantIterable<T> implements Iterable<T>
{
	protected Vector<T> content;

	public ConstantIterable(Vector<T> vcontent)
	{
		content = vcontent;
	}

	public Iterator<T> iterator()
	{
		return Collections.unmodifiableList(content).iterator();
	}
}
