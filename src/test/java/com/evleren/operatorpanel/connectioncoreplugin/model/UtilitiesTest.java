/*
 * Pins the text helpers. isNumeric takes only digits and also the empty string, rejecting a minus
 * sign, and stripAllNonNumeric keeps only digits. formatCallerId writes "name <number>", falls
 * back to whichever part is present, and shows a name equal to the number only once.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void onlyDigitsAreNumericAndTheEmptyTextPasses()
	{
		assertTrue(Utilities.isNumeric(""));
		assertTrue(Utilities.isNumeric("042"));
		assertFalse(Utilities.isNumeric("4a"));
		assertFalse(Utilities.isNumeric("-1"));
		assertEquals("5551234", Utilities.stripAllNonNumeric("(555) 123-4"));
	}

	@Test
	public void callerIdShowsWhatIsKnown()
	{
		assertEquals("Bob <201>", Utilities.formatCallerId("Bob", "201"));
		assertEquals("201", Utilities.formatCallerId("", "201"));
		assertEquals("201", Utilities.formatCallerId("201", "201"));
		assertEquals("Bob", Utilities.formatCallerId("Bob", ""));
	}
}
