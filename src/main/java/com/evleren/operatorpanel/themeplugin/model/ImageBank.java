package com.evleren.operatorpanel.themeplugin.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the user interface by key. The theme's art is missing, so every key gets a blank
 * 16x16 placeholder image, made once on the default display and kept for later calls.
 */
public class ImageBank {

	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static Image getImage(String key)
	{
		Image image = images.get(key);
		if (image == null) {
			image = new Image(Display.getDefault(), 16, 16);
			images.put(key, image);
		}
		return image;
	}
}
