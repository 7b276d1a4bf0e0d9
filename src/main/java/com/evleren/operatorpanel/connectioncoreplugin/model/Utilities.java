package com.evleren.operatorpanel.connectioncoreplugin.model;

/**
 * Small text rules shared by the views.
 */
public class Utilities {

	private Utilities(){}

	/**
	 * True when the text holds digits only. The empty text passes, so deleting in a numeric field
	 * is not refused.
	 */
	public static boolean isNumeric(String text)
	{
		return text.matches("[0-9]*");
	}

	/**
	 * Drops every character that is not a digit, e.g. "(555) 123-4" gives "5551234".
	 */
	public static String stripAllNonNumeric(String text)
	{
		return text.replaceAll("[^0-9]", "");
	}

	/**
	 * Gives "name <number>", or only the one that is set when the other is empty or both are the same.
	 */
	public static String formatCallerId(String name, String number)
	{
		if (name.equals("") || name.equals(number))
			return number;
		if (number.equals(""))
			return name;
		return name + " <" + number + ">";
	}
}
