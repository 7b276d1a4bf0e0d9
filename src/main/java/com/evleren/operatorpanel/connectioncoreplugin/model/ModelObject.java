package com.evleren.operatorpanel.connectioncoreplugin.model;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Keeps the property change listeners of one model object and fires its events. Listeners are
 * added on the UI thread and fired on the profile's reader thread, so the list is thread safe.
 */
abstract class ModelObject {

	private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

	void addListener(IPropertyChangeListener listener)
	{
		listeners.add(listener);
	}

	void removeListener(IPropertyChangeListener listener)
	{
		listeners.remove(listener);
	}

	void fire(String property, Object oldValue, Object newValue)
	{
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (IPropertyChangeListener listener : listeners)
			listener.propertyChange(event);
	}
}
