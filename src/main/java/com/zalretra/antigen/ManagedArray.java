package com.zalretra.antigen;

/**
 * Helper class to manage an array of objects. Works almost like a list.
 */
public class ManagedArray<T>
{
	/**
	 * Slots 0 through index are in use. index is -1 when the array is empty.
	 */
	public T[] array;
	public int capacity;
	public int index;
	
	/**
	 * Creates an instance.
	 * @param array the array to be managed.
	 */
	public ManagedArray(T[] array)
	{
		this.capacity = array.length;
		this.index = -1;
		this.array = array;
	}
	
	/**
	 * Adds the element to the array.
	 * Throws a runtime exception if there is no room in the array.
	 * @param toArray the element to add.
	 * @return the index where the element was added.
	 */
	public int addToArray(T toArray)
	{
		// Full means index + 1 == capacity, for example index 9 with a capacity of 10.
		if (index+1 >= capacity)
		{
			throw new RuntimeException("Array out of space");
		}
		
		array[++index] = toArray;
		
		 // return where we added
		return index;
	}

	/**
	 * Adds the element to the array.
	 * @param toArray the element to add.
	 * @return the index where the element was added.  -1 if there was no room.
	 */	
	public int addToLimitedArray(T toArray)
	{
		int indexAdded = -1;
		
		if (index+1 < capacity)
		{
			array[++index] = toArray;
			
			indexAdded = index;
		}
	
		// return where we added
		return indexAdded;
	}
	

	/**
	 * Removes the element in the array at the given index.
	 * @param toRemove the index of the element to remove.
	 */
	public void removeElement(int toRemove)
	{
		// The last element moves into the removed slot. Order is not kept, and the moved element's
		// index changes. Calling this on an empty array makes array[-1] throw.
		int lastElement = index;
		if (lastElement != toRemove  && lastElement > 0)
		{
			array[toRemove] = array[lastElement];
		}
		array[lastElement] = null;
		
		index--;
	}

}
