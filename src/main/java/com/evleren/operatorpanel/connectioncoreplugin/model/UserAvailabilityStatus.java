package com.evleren.operatorpanel.connectioncoreplugin.model;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * An availability status of a profile that extensions can be set to. Statuses sort by type
 * (available, unavailable, out) and then by name.
 */
public class UserAvailabilityStatus extends ModelObject implements Comparable<UserAvailabilityStatus> {

	public enum Type { AVAILABLE, UNAVAILABLE, OUT }

	String name;
	Type type;

	UserAvailabilityStatus(String name, Type type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public Type getType()
	{
		return type;
	}

	public int compareTo(UserAvailabilityStatus other)
	{
		int byType = type.compareTo(other.type);
		return byType != 0 ? byType : name.compareTo(other.name);
	}

	public void addUserAvailabilityStatusModificationListener(IPropertyChangeListener listener)
	{
		addListener(listener);
	}

	public void removeUserAvailabilityStatusModificationListener(IPropertyChangeListener listener)
	{
		removeListener(listener);
	}
}
