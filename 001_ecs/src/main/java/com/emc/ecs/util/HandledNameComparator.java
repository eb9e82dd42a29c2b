package com.emc.ecs.util;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;

import java.util.Comparator;

/**
 * This comparator compares by name, and puts an entry named "default" first.
 */

public class HandledNameComparator implements Comparator<Handled>
{

	/**
	 * Pass this to the constructor instead of a bare true.
	 */
	public static final Boolean ALLOW_EQUAL = true;
	// When true, names that are equal ignoring case compare as 0
	private boolean allowEqual = false;

	public HandledNameComparator(boolean allowEqual)
	{
		this.allowEqual = allowEqual;
	}

	public HandledNameComparator()
	{
		allowEqual = false;
	}

	@Override
	public int compare(Handled o1, Handled o2)
	{
		// Both arguments must have exactly the same runtime class, so two different subclasses of
		// one type are rejected here.
		if (o1.getClass() != o2.getClass())
		{
			// they must be the same
			throw new IllegalArgumentException("Cannot compare 2 different object types");
		}
		if (Sds.class.isAssignableFrom(o1.getClass()))
		{
			Sds s1 = (Sds) o1;
			Sds s2 = (Sds) o2;
			return internalCompare(s1.getName(), s2.getName(), s1.getHandle(), s2.getHandle());
		}
		if (ProtectionDomain.class.isAssignableFrom(o1.getClass()))
		{
			ProtectionDomain s1 = (ProtectionDomain) o1;
			ProtectionDomain s2 = (ProtectionDomain) o2;

			return internalCompare(s1.getName(), s2.getName(), s1.getHandle(), s2.getHandle());
		}
		if (StoragePool.class.isAssignableFrom(o1.getClass()))
		{
			StoragePool s1 = (StoragePool) o1;
			StoragePool s2 = (StoragePool) o2;
			String name2 = s2.getName();
			String name1 = s1.getName();
            return internalCompare(name1, name2, s1.getHandle(), s2.getHandle());
		}
		if (Sdc.class.isAssignableFrom(o1.getClass()))
		{
			Sdc s1 = (Sdc) o1;
			Sdc s2 = (Sdc) o2;
			return internalCompare(s1.getName(), s2.getName(), s1.getHandle(), s2.getHandle());
		}
		if (Volume.class.isAssignableFrom(o1.getClass()))
		{
			Volume s1 = (Volume) o1;
			Volume s2 = (Volume) o2;
			String name1 = s1.getName();
			String name2 = s2.getName();
			return internalCompare(name1, name2, s1.getHandle(), s2.getHandle());
		}
		if (Device.class.isAssignableFrom(o1.getClass()))
		{
			Device s1 = (Device) o1;
			Device s2 = (Device) o2;
			String name1 = s1.getName(); String name2 = s2.getName();
			// A Device with no name falls back to its current pathname, and only then to its
			// handle.
			if (name1 == null)
			{
				name1 = s1.getDeviceCurrentPathname();
			}
			if (name2 == null)
			{
				name2 = s2.getDeviceCurrentPathname();
			}
			return internalCompare(name1, name2, s1.getHandle(), s2.getHandle());
		}
		if (FaultSet.class.isAssignableFrom(o1.getClass()))
		{
			FaultSet s1 = (FaultSet) o1;
			FaultSet s2 = (FaultSet) o2;
			return internalCompare(s1.getName(), s2.getName(), s1.getHandle(), s2.getHandle());
		}

		throw new IllegalArgumentException("Cannot compare type " + o1.getClass());

	}

	/**
	 * A null name falls back to the string form of its handle.
	 */
	private int internalCompare(String name1, String name2, Handle handle1, Handle handle2)
	{
		// The handle must be non-null whenever its name is null.
		if (name1 == null)
		{
			name1 = handle1.toString();
		}
		if (name2 == null)
		{
			name2 = handle2.toString();
		}
		// The match is exact and case-sensitive, and name1 is tested before name2.
		if ("default".equals(name1) && !"default".equals(name2))
		{
			return -1;
		}
		if ("default".equals(name2) && !"default".equals(name1))
		{
			return 1;
		}

		// Names compare ignoring case, so "Vol1" and "vol1" tie. A name that is still null sorts
		// after a non-null one.
		return checkEqual(name1 != null && name2 != null ? name1.compareToIgnoreCase(name2) : name2 == null ? (name1 == null ? 0
				: 1) : -1, handle1, handle2);

	}

	/**
	 * Without allowEqual, a tie such as "Vol1" against "vol1" is ordered by the handles, so this
	 * comparator reports two entries as equal only when they have the same handle.
	 */
	private int checkEqual(int i, Handle handle1, Handle handle2)
	{
		// unless equal results are allowed, a tie is ordered by the handles
		if (i == 0)
		{
			if (!allowEqual)
			{
				return String.valueOf(handle1).compareTo(String.valueOf(handle2));
			}
		}
		return i;
	}

}
