package com.evleren.operatorpanel.localextensionplugin;

import com.evleren.operatorpanel.connectioncoreplugin.model.CoreProxy;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The start: runs the workbench with the panel's perspective and opens one local extension view
 * per profile of the core that has none open yet, the profile's name being the view's secondary id.
 */
public class Application implements IApplication {

	public static final String VIEW_ID = "com.evleren.operatorpanel.localextensionplugin.views.LocalExtensionView";

	public Object start(IApplicationContext context)
	{
		final Display display = PlatformUI.createDisplay();
		try {
			// The profiles connect now, so their state is in before the views open.
			CoreProxy.getCore();
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {

				public String getInitialWindowPerspectiveId()
				{
					return Perspective.ID;
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer configurer)
				{
					return new WorkbenchWindowAdvisor(configurer) {

						public void preWindowOpen()
						{
							configurer.setShowCoolBar(false);
							configurer.setShowStatusLine(false);
							configurer.setTitle("Operator Panel");
						}

						public void postWindowOpen()
						{
							// After the window's pending work, so the restored tab does not show over an opened view.
							display.asyncExec(new Runnable() {
								public void run()
								{
									IWorkbenchPage page = configurer.getWindow().getActivePage();
									for (Profile profile : CoreProxy.getCore().getProfiles()) {
										if (page.findViewReference(VIEW_ID, profile.getName()) != null)
											continue;
										try {
											page.showView(VIEW_ID, profile.getName(), IWorkbenchPage.VIEW_ACTIVATE);
										} catch (PartInitException e) {
											LocalExtensionLog.logError("Could not open the view of profile " + profile.getName() + ": " + e.getMessage());
										}
									}
								}
							});
						}
					};
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop()
	{
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run()
			{
				if (!display.isDisposed())
					PlatformUI.getWorkbench().close();
			}
		});
	}
}
