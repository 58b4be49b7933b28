/*
 * Growable list of objects for the widgets; CLDC has no java.util.ArrayList, so a Vector holds
 * the elements.
 */
import java.util.Vector;

public class ArrayList
{
	private Vector elements = new Vector();

	public void add(Object o)
	{
		elements.addElement(o);
	}

	public void add(int idx, Object o)
	{
		elements.insertElementAt(o, idx);
	}

	public void remove(Object o)
	{
		elements.removeElement(o);
	}

	public Object get(int idx)
	{
		return elements.elementAt(idx);
	}

	public int size()
	{
		return elements.size();
	}

	/**
	 * Fills the given array, which must hold size() elements, and returns it.
	 */
	public Object[] toArray(Object[] array)
	{
		elements.copyInto(array);
		return array;
	}
}
