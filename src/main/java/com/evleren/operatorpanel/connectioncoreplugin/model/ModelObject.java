package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Keeps the property change listeners of one model object and fires its events. Listeners are
 * added on the UI thread and fired on the profile's reader thread, so the list is thread safe. A
 * listener added more than once stays until it has been removed as often.
 */
abstract class ModelObject {

	private final List<IPropertyChangeListener> listeners = new CopyOnWriteArrayList<IPropertyChangeListener>();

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
