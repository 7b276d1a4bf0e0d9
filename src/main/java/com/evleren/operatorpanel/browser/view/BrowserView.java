package com.evleren.operatorpanel.browser.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view holding one web browser that fills the part.
 */
public class BrowserView extends ViewPart {

	public static final String ID = "com.evleren.operatorpanel.browser.view.BrowserView"; //$NON-NLS-1$

	// The open view, or null when none is open.
	private static BrowserView instance = null;
	
	private Browser browser;
	
	/**
	 * Returns the open view, opening it in the active page when there is none; null if it can't be
	 * opened.
	 */
	public static BrowserView getInstance()
	{
		if (instance != null)
			return instance;
		try
		{
			return (BrowserView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ID);
		}
		catch (PartInitException e)
		{
			return null;
		}
	}
	
	@Override
	public void createPartControl(Composite parent)
	{
		browser = new Browser(parent, SWT.NONE);
		instance = this;
	}
	
	public void setURL(String label, String url)
	{
		browser.setUrl(url);
		setPartName(label);
		getSite().getPage().bringToTop(this);
	}
	
	@Override
	public void setFocus()
	{
		browser.setFocus();
	}
	
	@Override
	public void dispose()
	{
		instance = null;
		super.dispose();
	}
}
