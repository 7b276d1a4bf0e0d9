package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.connectioncoreplugin.model.Call;
import com.evleren.operatorpanel.connectioncoreplugin.model.CoreProxy;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.PauseReasonShell;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
import com.evleren.operatorpanel.connectioncoreplugin.model.QueueMember;
import com.evleren.operatorpanel.connectioncoreplugin.model.UserAvailabilityStatus;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;
import com.evleren.operatorpanel.localextensionplugin.Activator;
import com.evleren.operatorpanel.localextensionplugin.LocalExtensionLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/** 
 * 
 * The LocalExtensionView class represents the monitor panel for a profile.
 *
 * This class implements IPropertyChangeListener in order to be able to receive
 * update events.
 * 
 * It is important to note that the layout for the individual extension boxes is not
 * contained herein.  This class only deals with how the extension boxes interact with
 * each other.  The individual layouts are handled by the extension box window classes.
 */
public class LocalExtensionView extends ViewPart implements IPropertyChangeListener {
	
	// Profile attributes.
	private Profile profile = null;
	
	// GUI components
	private Composite parent = null;
	private ScrolledComposite scrolledComposite = null;
	
	// Actions
	private SimpleExtensionsViewAction simpleExtensionViewAction = null;
	private DetailedExtensionsViewAction detailedExtensionViewAction = null;
	private AllLocalExtensionsStatusAction allLocalExtensionsStatusAction = null;
	
	// Whether or not the simple view is currently shown.
	private boolean simpleMode = false;
	
	// Display environment
	private SingleCallExtensionBoxWindow singleCallExtensionBoxWindow = null; 
	private MultiCallExtensionBoxWindow multiCallExtensionBoxWindow = null;
	
	// Profile attributes.
	private Hashtable<String,Extension> extensions = null;
	/**
	 * Maps extension number to a map of call id to Call.
	 */
	private Hashtable<String,Hashtable<String,Call>> calls = null; 
	/**
	 * Maps extension number to the status object this view currently listens to.
	 */
	private Hashtable<String,UserAvailabilityStatus> statuses = null;
	private Image callBoxGradientImage = null;
	
	// Background colors
	private static Color GREY = new Color(Display.getCurrent(), 200, 200, 200);
	/**
	 * Both colors are static and shared by every instance of the view.
	 */
	private static Color WHITE = new Color(Display.getCurrent(), 255, 255, 255);

	/** 
	 * Creates a new LocalExtensionView.
	 */
	public LocalExtensionView() {
		// The maps are created here so dispose can iterate them even if createPartControl returned
		// before tracking anything.
		extensions = new Hashtable<String,Extension>();
		calls = new Hashtable<String,Hashtable<String,Call>>();
		statuses = new Hashtable<String,UserAvailabilityStatus>();
	}

	/**
	 * Loads this view.
	 * 
	 * This method also creates the UI using a grid layout.  This is the main
	 * configuration method for this class.
	 * 
	 * @param parent the parent composite of this view.
	 */
	public void createPartControl(Composite parent) {
		
		// Set the parent.
		this.parent = parent;
		
		// Set the profile.
		profile = CoreProxy.getCore().getProfile(getViewSite().getSecondaryId());
		// With no matching profile the view stays empty: no actions, widgets or listeners are
		// created. dispose checks profile for null.
		if (profile == null) {
			LocalExtensionLog.logError("Could not find associated profile");
			return;
		}

		// Set the title.
		setPartName( getPartName() + " (" + getViewSite().getSecondaryId() + ")");

		// Set the actions.
		allLocalExtensionsStatusAction = new AllLocalExtensionsStatusAction(this,profile,Messages.LocalExtensionView_set_status_for_all_local_extensions_label);
		simpleExtensionViewAction = new SimpleExtensionsViewAction(this,Messages.LocalExtensionView_simple_view_label);
		detailedExtensionViewAction = new DetailedExtensionsViewAction(this,Messages.LocalExtensionView_detailed_view_lable);
		
		// The view menu gets only the two view toggles. The toolbar also gets the all-status
		// action.
		IMenuManager menu = this.getViewSite().getActionBars().getMenuManager();
		menu.add(simpleExtensionViewAction);
		menu.add(detailedExtensionViewAction);
		IToolBarManager toolbar = this.getViewSite().getActionBars().getToolBarManager();// Gets the toolbar manager.
		
		toolbar.add(allLocalExtensionsStatusAction);
		toolbar.add(new Separator());
		toolbar.add(simpleExtensionViewAction);
		toolbar.add(detailedExtensionViewAction);
		
		// Create the parent layout.
		GridLayout parentLayout = new GridLayout();
		// Zero margins and spacing let the call bar and the scrolled area meet edge to edge.
		parentLayout.numColumns = 1;
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parentLayout.verticalSpacing = 0;
		
		// Create the lone child layout.
		GridLayout callCompositeLayout = new GridLayout();
		// Two columns: the number field stretches and the button keeps its natural width.
		callCompositeLayout.numColumns = 2;
		
		// Create the singleCallextensionHolderComposite layout.
		GridLayout singleCallExtensionHolderCompositeLayout = new GridLayout();
		singleCallExtensionHolderCompositeLayout.numColumns = 1;
		
		// Create the lone child layout data.
		GridData callCompositeData = new GridData();
		callCompositeData.grabExcessHorizontalSpace = true;
		callCompositeData.horizontalAlignment = GridData.FILL;
		GridData callTextData = new GridData();
		callTextData.grabExcessHorizontalSpace = true;
		callTextData.horizontalAlignment = GridData.FILL;
		GridData callButtonData = new GridData();
		GridData scrolledCompositeData = new GridData();
		scrolledCompositeData.grabExcessHorizontalSpace = true;
		scrolledCompositeData.grabExcessVerticalSpace = true;
		scrolledCompositeData.horizontalAlignment = GridData.FILL;
		scrolledCompositeData.verticalAlignment = GridData.FILL;
		
		// Set the layout for the parent composite.
		parent.setLayout(parentLayout);
		
		// Create the pane for the callCompositeData.
		final Composite callComposite = new Composite(parent,SWT.NONE);
		callComposite.setLayout(callCompositeLayout);
		callComposite.setLayoutData(callCompositeData);
		
		// Add a resize listener to repaint the background gradient.
		callComposite.addListener(SWT.Resize, new Listener() {
			// The background is a 10 px wide strip running white to grey from top to bottom, tiled
			// across the width. It is rebuilt only when the height changes. Example: resizing from
			// 40 to 60 px high replaces it, while a width-only resize keeps the old strip.
			public void handleEvent(Event event) {
				
				// Get the current dimensions.
				Point rect = callComposite.getSize();
				
    			// Check if the gradient needs to be created.
    			if (callBoxGradientImage == null || callBoxGradientImage.getImageData().height != rect.y) {
    				
    				// Create the new image.
    	    		Image newImage = new Image(Display.getCurrent(),10,rect.y);
    	    		GC gc = new GC(newImage);

    	    		// Set the foreground and background colors to use
    	    		// since a gradient fill will be used.
    	    		gc.setForeground(WHITE);
    	    		gc.setBackground(GREY);

    	    		// Fill a specified rectangular area with a gradient pattern
    	    		// starting with the foreground color and ending with
    	    		// the background color.
    	    		gc.fillGradientRectangle(0,0,10,rect.y,true);

    	    		// Clean up.
    	    		gc.dispose();
    	    		
    	    		// Update the background image.
    	    		callComposite.setBackgroundImage(newImage);
    	    		
    	    		// Clean up.
    	    		if (callBoxGradientImage != null) {
    	    			// The old image is disposed only after the composite has switched to the
    	    			// new one, so the composite never points at a disposed image.
    	    			callBoxGradientImage.dispose();
    	    		}
    	    		
    	    		// Save the image.
    	    		callBoxGradientImage = newImage;
    			}
			}
		});

		// Create the text box of the callCompositeData.
		final Text callText = new Text(callComposite,SWT.SINGLE | SWT.BORDER);
		callText.setLayoutData(callTextData);
		callText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent event) {
				// Return is accepted as either CR or LF. The key and the button act the same way.
				if (event.keyCode == SWT.CR || event.keyCode == SWT.LF) {

					// Get the number to call.
					String stripNumber = Utilities.stripAllNonNumeric(callText.getText());
					Extension selectedOriginatingExtension = profile.getSelectedOriginatingExtension();

					// No call to make.
					if (stripNumber.equals("") || selectedOriginatingExtension == null) {
						return;
					}

					// Make the call.
					profile.originateInsideAction(selectedOriginatingExtension.getExtension(),stripNumber,false);
				}
			}
			public void keyReleased(KeyEvent event) {
			}
		});

		// Create the originate button of the callCompositeData.
		final Button callButton = new Button(callComposite,SWT.PUSH);
		callButton.setLayoutData(callButtonData);
		callButton.setText(Messages.LocalExtensionView_call_label);
		callButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {

				// Get the number to call.
				String stripNumber = Utilities.stripAllNonNumeric(callText.getText());
				Extension selectedOriginatingExtension = profile.getSelectedOriginatingExtension();

				// No call to make.
				if (stripNumber.equals("") || selectedOriginatingExtension == null) {
					return;
				}

				// Make the call.
				profile.originateInsideAction(selectedOriginatingExtension.getExtension(),stripNumber,false);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Create the ScrolledComposite of the parent.
		scrolledComposite = new ScrolledComposite(parent,SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setLayoutData(scrolledCompositeData);
		scrolledComposite.setBackground(WHITE);
		// INHERIT_FORCE makes every child box draw on the white background.
		scrolledComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Add each of the current extensions to the UI.
		for (Extension extension : profile.getLocalExtensions().values()) {
			// No box window exists yet, so this only records the extensions and registers the
			// listeners. The boxes are built by the forced switchViewType call after the profile
			// listener is added. A stored preference other than "detailed", including none,
			// selects simple mode.
			addExtension(extension);
		}

		// Set a listener for profile events.
		profile.addProfileModificationListener(this);
		
		// Set the view type.
		switchViewType(!Activator.getDefault().getPreferenceStore().getString("LocalExtensionView.viewType." + this.getViewSite().getSecondaryId()).equals("detailed"),true);
	}
	
	/**
	 * Switches the view type to the view mode.
	 * 
	 * @param simpleMode whether or not to switch to simple mode.
	 * @param forceSwitch forces the switch to a new composite.
	 */
	public void switchViewType(boolean simpleMode, boolean forceSwitch) {
		
		// No change has been made.
		if (!forceSwitch && this.simpleMode == simpleMode) {
			// On the first call simpleMode still holds its default of false. Without forceSwitch,
			// opening in detailed mode would return here and leave the scrolled area empty.
			return;
		}

		// Clean up one of the composites.
		if (singleCallExtensionBoxWindow != null) {
			// Both windows are disposed before one is built, so at most one is ever non-null.
			// Every if/else-if on the two windows below relies on this.
			singleCallExtensionBoxWindow.dispose();
			singleCallExtensionBoxWindow = null;
		}
		
		// Clean up one of the composites.
		if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.dispose();
			multiCallExtensionBoxWindow = null;
		}
			
    	// Update the toggle buttons.
		simpleExtensionViewAction.setChecked(false);
		// Both toggles are cleared first so that only the active mode ends up checked.
		detailedExtensionViewAction.setChecked(false);

		// Simple View.
		if (simpleMode) {
			
			// Create the new composite.
			singleCallExtensionBoxWindow = new SingleCallExtensionBoxWindow(scrolledComposite,SWT.NONE,profile);
			
			simpleExtensionViewAction.setChecked(true);
			scrolledComposite.setContent(singleCallExtensionBoxWindow);
			
			// The new window is filled from the view's own map, not from the profile. Hashtable
			// enumeration order is unspecified, so boxes are not added in arrival order.
			Enumeration<Extension> e = extensions.elements();
			while (e.hasMoreElements()) {
				singleCallExtensionBoxWindow.addExtensionBox(e.nextElement());
			}
			// With expand set on both axes, the minimum size decides when scrollbars appear.
			scrolledComposite.setMinSize(singleCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		} else {
			
			// Create the new composite.
			multiCallExtensionBoxWindow = new MultiCallExtensionBoxWindow(scrolledComposite,SWT.NONE,profile);
			
			detailedExtensionViewAction.setChecked(true);
			scrolledComposite.setContent(multiCallExtensionBoxWindow);

			Enumeration<Extension> e = extensions.elements();
			while (e.hasMoreElements()) {
				multiCallExtensionBoxWindow.addExtensionBox(e.nextElement());
			}
			scrolledComposite.setMinSize(multiCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		
		// Save the view type preference.
		Activator.getDefault().getPreferenceStore().setValue("LocalExtensionView.viewType." + this.getViewSite().getSecondaryId(),(simpleMode ? "simple" : "detailed"));
		
		// Save the mode.
		this.simpleMode = simpleMode;
	}
	
	/**
	 * This method adds an extension to the UI.
	 * 
	 * @param extension the extension to add to the UI.
	 */
	private void addExtension(Extension extension) {
		
		// Make sure the extension does not yet exist.
		if (extensions.containsKey(extension.getExtension())) {
			return;
		}
		
		// Add the extension.
		extensions.put(extension.getExtension(),extension);
		// Each add registers this view on the extension, each of its calls and its status.
		// removeExtension and dispose must undo all three.
		extension.addExtensionModificationListener(this);
		
		// Add the calls.
		Hashtable<String,Call> callList = new Hashtable<String,Call>();
		Enumeration<Call> e = extension.getCallStack().elements();
		while (e.hasMoreElements()) {
			Call call = e.nextElement();
			callList.put(call.getId(),call);
			call.addCallModificationListener(this);
		}
		// One call list per tracked extension. addCall relies on it existing to accept calls.
		calls.put(extension.getExtension(),callList);
		
		// Add the status.
		extension.getUserAvailabilityStatus().addUserAvailabilityStatusModificationListener(this);
		statuses.put(extension.getExtension(),extension.getUserAvailabilityStatus());
		
		// Add the extension to the appropriate composite.
		if (singleCallExtensionBoxWindow != null) {
			// Only the live window gets the new box, and its minimum size is recomputed so
			// scrollbars stay correct.
			singleCallExtensionBoxWindow.addExtensionBox(extension);
			scrolledComposite.setMinSize(singleCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.addExtensionBox(extension);
			scrolledComposite.setMinSize(multiCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		
		// Update the local extension status action.
		allLocalExtensionsStatusAction.setEnabled(true);
	}
	
	/**
	 * This method removes an extension from the UI.
	 * 
	 * @param extension the extension to remove from the UI.
	 */
	private void removeExtension(String extension) {
		
		// Make sure the extension exists.
		Extension ext = null;
		if ((ext = extensions.get(extension)) == null) {
			return;
		}
		
		// Remove the calls.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(extension)) != null) {
			Enumeration<Call> e = callList.elements();
			while (e.hasMoreElements()) {
				e.nextElement().removeCallModificationListener(this);
			}
		}
		// The list entry is dropped even when no list was found.
		calls.remove(extension);
		
		// Remove the status.
		UserAvailabilityStatus status = null;
		if ((status = statuses.get(extension)) != null) {
			status.removeUserAvailabilityStatusModificationListener(this);
			statuses.remove(extension);
		}

		// Remove the extension from the composite window.
		ext.removeExtensionModificationListener(this);
		extensions.remove(extension);
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.removeExtensionBox(extension);
			scrolledComposite.setMinSize(singleCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.removeExtensionBox(extension);
			scrolledComposite.setMinSize(multiCallExtensionBoxWindow.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}

		// Update the local extension status action.
		allLocalExtensionsStatusAction.setEnabled(!extensions.isEmpty());
	}
	
	/**
	 * This method renames an extension.
	 * 
	 * @param oldName the old name of the extension.
	 * @param newName the new name of the extension.
	 */
	private void renameExtension(String oldName, String newName) {
		
		// Rename the extension.
		Extension extension = null;
		if ((extension = extensions.get(oldName)) != null) {
			extensions.put(newName,extension);
			extensions.remove(oldName);
		}
		
		// Rename the call list.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(oldName)) != null) {
			calls.put(newName,callList);
			calls.remove(oldName);
		}

		// Rename the status.
		UserAvailabilityStatus status = null;
		if ((status = statuses.get(oldName)) != null) {
			statuses.put(newName,status);
			statuses.remove(oldName);
		}

		// Rename the extension in the right composite window.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.renameExtension(oldName,newName);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.renameExtension(oldName,newName);
		}
	}
	
	/*********************************************
	 * UI Updating METHODS
	 *********************************************/
	/**
	 * This method updates the selected status of the extension
	 * boxes.
	 */
	private void updateSelectedStatus() {

		// Update the status.
		if (singleCallExtensionBoxWindow != null) {
			// A selection change can affect every box, so all of them are refreshed.
			Enumeration<Extension> e = extensions.elements();
			while (e.hasMoreElements()) {
				singleCallExtensionBoxWindow.updateSelectedStatus(e.nextElement());
			}
		} else if (multiCallExtensionBoxWindow != null) {
			Enumeration<Extension> e = extensions.elements();
			while (e.hasMoreElements()) {
				multiCallExtensionBoxWindow.updateSelectedStatus(e.nextElement());
			}
		}
	}
	
	/**
	 * This method will update the status color of the extension.
	 * 
	 * @param extension the extension to update the status color.
	 */
	private void updateExtensionStatus(Extension extension) {

		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}

		// Update the status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateStatus(extension);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateStatus(extension);
		}
	}
	
	/**
	 * This method updates the do not disturb status of an extension.
	 * 
	 * @param extension the extension to updated.
	 */
	private void updateDoNotDisturbStatus(Extension extension) {

		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}

		// Update the status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateDoNotDisturbStatus(extension);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateDoNotDisturbStatus(extension);
		}
	}

	/**
	 * This method will update an extensions header.
	 * 
	 * @param extension  the extension whose header needs to be updated.
	 */
	private void updateExtensionHeader(Extension extension) {
		
		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}
		
		// Update the header.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateHeader(extension);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateHeader(extension);
		}
	}
	
	/**
	 * This method will update an extensions cellPhone.
	 * 
	 * @param extension the extension whose cellPhone needs to be updated.
	 */
	private void updateExtensionCellPhone(Extension extension) {
		
		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}
		
		// Update the cellPhone.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateCellPhone(extension);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCellPhone(extension);
		}
	}
	
	/**
	 * This method will update an extensions available status.
	 * 
	 * @param extension the extension whose availability status needs to update.
	 */
	private void updateExtensionAvailabilityStatus(Extension extension) {
		
		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}
		
		// Remove the old status listener.
		UserAvailabilityStatus status = null;
		// The extension may now hold a different status object. The listener moves from the
		// tracked object to the current one, so later name or type changes on the new status reach
		// this view and the old one stops notifying it.
		if ((status = statuses.get(extension.getExtension())) != null) {
			status.removeUserAvailabilityStatusModificationListener(this);
			statuses.remove(extension.getExtension());
		}
		
		// Add the new status.
		extension.getUserAvailabilityStatus().addUserAvailabilityStatusModificationListener(this);
		statuses.put(extension.getExtension(),extension.getUserAvailabilityStatus());
		
		// Update the status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateAvailabilityStatus(extension, true);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateAvailabilityStatus(extension, true);
		}
	}
	
	/**
	 * This method will update the agent status of an extension
	 * 
	 * @param extension the extension that needs to be upated.
	 */
	private void updateExtensionAgentStatus(Extension extension) {
		
		// Make sure the extension exists.
		if (!extensions.containsKey(extension.getExtension())) {
			return;
		}
		
		// Update the agent status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateAgentStatus(extension);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateAgentStatus(extension);
		}
	}
	
	/**
	 * This method will add a call to an extension.
	 * 
	 * @param call the call to add.
	 */
	private void addCall(Call call) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		// Calls for untracked extensions and calls whose id is already listed are ignored.
		if ((callList = calls.get(call.getExtension().getExtension())) == null) {
			return;
		}

		// Make sure the call does not exist.
		if (callList.containsKey(call.getId())) {
			return;
		}
		
		// Add the call.
		callList.put(call.getId(),call);
		call.addCallModificationListener(this);
		
		// Update the call.
		if (singleCallExtensionBoxWindow != null) {
			// The simple view shows one call per extension, so it refreshes that extension's top
			// call. The detailed view adds a row for this one call.
			singleCallExtensionBoxWindow.updateTopCall(call.getExtension(), true);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.addCall(call);
		}
	}
	
	/**
	 * This method removes a call from an extension.
	 * 
	 * @param extension the extension the call belongs to.
	 * @param id the id of the call to remove.
	 */
	private void removeCall(String extension, String id) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		Call call = null;
		if ((callList = calls.get(extension)) == null) {
			return;
		}
		
		// Make sure the call id exists.
		if ((call = callList.get(id)) == null) {
			return;
		}
		
		// Remove the call.
		call.removeCallModificationListener(this);
		callList.remove(call.getId());
		
		// Update the call.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateTopCall(call.getExtension(), true);
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.removeCall(call);
		}
	}
	
	/**
	 * This method updates a calls id.
	 * 
	 * @param extension the extension the call belongs to.
	 * @param oldId the old id of the call.
	 * @param newId the new id of the call.
	 */
	private void updateCallId(String extension,String oldId, String newId) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		Call call = null;
		if ((callList = calls.get(extension)) == null) {
			return;
		}
		
		// Make sure the call id exists.
		if ((call = callList.get(oldId)) == null) {
			return;
		}
		
		// Update the call id.
		callList.put(newId,call);
		callList.remove(oldId);
		
		// Update the call.
		if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCallId(extension,oldId,newId);
		}
	}
	
	/**
	 * This method updates the caller id of a call.
	 * 
	 * @param call the call in question.
	 */
	private void updateCallCallerId(Call call) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(call.getExtension().getExtension())) == null) {
			return;
		}
		
		// Make sure the call id exists.
		if (!callList.containsKey(call.getId())) {
			return;
		}
		
		// Update the callerId.
		if (singleCallExtensionBoxWindow != null) {
			// The simple view refreshes per extension and the detailed view per call, in this and
			// the following call-state methods.
			singleCallExtensionBoxWindow.updateCallerId(call.getExtension());
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCallerId(call);
		}
	}

	/**
	 * This method updates the call record status of a call.
	 * 
	 * @param call the call in question.
	 */
	private void updateCallRecordStatus(Call call) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(call.getExtension().getExtension())) == null) {
			return;
		}

		// Make sure the call id exists.
		if (!callList.containsKey(call.getId())) {
			return;
		}
		
		// Update the call record status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateRecordStatus(call.getExtension());
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCallRecordStatus(call);
		}
	}
	
	/**
	 * This method updates the call mute status of a call.
	 * 
	 * @param call the call in question.
	 */
	private void updateCallMuteStatus(Call call) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(call.getExtension().getExtension())) == null) {
			return;
		}

		// Make sure the call id exists.
		if (!callList.containsKey(call.getId())) {
			return;
		}
		
		// Update the call mute status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateMuteStatus(call.getExtension());
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCallMuteStatus(call);
		}
	}
	
	/**
	 * This method updates the call hold status of a call.
	 * 
	 * @param call the call in question.
	 */
	private void updateCallHoldStatus(Call call) {
		
		// Make sure the extension exists.
		Hashtable<String,Call> callList = null;
		if ((callList = calls.get(call.getExtension().getExtension())) == null) {
			return;
		}

		// Make sure the call id exists.
		if (!callList.containsKey(call.getId())) {
			return;
		}
		
		// Update the call hold status.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.updateCallHoldStatus(call.getExtension());
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.updateCallHoldStatus(call);
		}
	}
	
	/**
	 * This method updates the status of all of the extensions who are using this status.
	 * 
	 * @param status the new status for the extensions.
	 */
	public void updateUserAvailabilityStatus(UserAvailabilityStatus status) {

		// Update each extension using the new status.
		Enumeration<Extension> e = extensions.elements();
		while (e.hasMoreElements()) {
			
			// Grab the extension.
			Extension extension = e.nextElement();
			
			// Check if this the extension we are looking for.
			if (extension.getUserAvailabilityStatus() == status) {
				if (singleCallExtensionBoxWindow != null) {
					singleCallExtensionBoxWindow.updateAvailabilityStatus(extension, true);
				} else if (multiCallExtensionBoxWindow != null) {
					multiCallExtensionBoxWindow.updateAvailabilityStatus(extension, true);
				}
			}
		}
	}
	
	/**
	 * This method cleans the view by removing all boxes.
	 */
	public void cleanView() {
		
		// Clean the composite boxes.
		if (singleCallExtensionBoxWindow != null) {
			singleCallExtensionBoxWindow.clean();
		} else if (multiCallExtensionBoxWindow != null) {
			multiCallExtensionBoxWindow.clean();
		}
		
		// Stop listening to the tracked extensions, calls and statuses, then reset them.
		for (Extension extension : extensions.values()) {
			extension.removeExtensionModificationListener(this);
		}
		for (Hashtable<String,Call> callList : calls.values()) {
			for (Call call : callList.values()) {
				call.removeCallModificationListener(this);
			}
		}
		for (UserAvailabilityStatus status : statuses.values()) {
			status.removeUserAvailabilityStatusModificationListener(this);
		}
		extensions = new Hashtable<String,Extension>();
		calls = new Hashtable<String,Hashtable<String,Call>>();
		statuses = new Hashtable<String,UserAvailabilityStatus>();
	}

	/**
	 * This method will catch all of the profile changes and update the screen.
	 * 
	 * @param event the event received by the listener.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		
		// Set the sync exec.
		Display.getDefault().syncExec(new Runnable () {
			// Model events can arrive on any thread. syncExec runs this body on the UI thread and
			// blocks the sender until it is done, so widgets are touched safely and events are
			// handled in the order they were fired.
			public void run () {

				// Check if the selected extension has changed.
				if (event.getProperty().equals("selectedOriginatingExtensionChnaged")) {
					
					updateSelectedStatus();
				}

				// Check if the connection status has changed to disconnected.
				// We must do this to remove all of the extensions.
				else if (event.getProperty().equals("connectionStatusChange") && event.getNewValue() == Profile.ConnectionStatus.DISCONNECTED) {
					// Only a change to DISCONNECTED clears the view. The current box window stays,
					// so later localExtensionAdded events fill it again.
					cleanView();
				}
				
				// Check if an extension was added.
				else if (event.getProperty().equals("localExtensionAdded")) {
					// On add, the new value carries the Extension object. On removal it carries
					// only the extension number.
					addExtension((Extension)event.getNewValue());
				}
				
				// Check if an extension was removed.
				else if (event.getProperty().equals("localExtensionRemoved")) {
					removeExtension((String)event.getNewValue());
				}
				
				// Check if any of the button enabled statuses has changed.
				else if (event.getProperty().equals("setHoldExtensionButtonEnabled") ||
						 event.getProperty().equals("setParkExtensionButtonEnabled") ||
						 event.getProperty().equals("setRecordExtensionButtonEnabled") ||
						 event.getProperty().equals("setHangupExtensionButtonEnabled") ||
						 event.getProperty().equals("setCellPhoneExtensionButtonEnabled") ||
						 event.getProperty().equals("setVoiceMailExtensionButtonEnabled") ||
						 event.getProperty().equals("setAgentExtensionButtonEnabled") ||
						 event.getProperty().equals("setMuteExtensionButtonEnabled") ||
						 event.getProperty().equals("setDoNotDisturbExtensionButtonEnabled")) {
					
					// Update all of the buttons to be enabled or disabled.
					
					// Simple View.
					if (LocalExtensionView.this.singleCallExtensionBoxWindow != null && !LocalExtensionView.this.singleCallExtensionBoxWindow.isDisposed()) {
						// Both windows are checked because this runs regardless of mode. At most
						// one is non-null.
						LocalExtensionView.this.singleCallExtensionBoxWindow.updateEnabledButtons();
					}
					
					// Detailed View.
					if (LocalExtensionView.this.multiCallExtensionBoxWindow != null && !LocalExtensionView.this.multiCallExtensionBoxWindow.isDisposed()) {
						LocalExtensionView.this.multiCallExtensionBoxWindow.updateEnabledButtons();
					}
				}
				
				// Check if a status color has changed.
				else if (event.getProperty().equals("extensionStatusColorChange")) {

					if (LocalExtensionView.this.singleCallExtensionBoxWindow != null && !LocalExtensionView.this.singleCallExtensionBoxWindow.isDisposed()){
						LocalExtensionView.this.singleCallExtensionBoxWindow.updateExtensionStatusColors();
					}
					
					if (LocalExtensionView.this.multiCallExtensionBoxWindow != null && !LocalExtensionView.this.multiCallExtensionBoxWindow.isDisposed()){
						LocalExtensionView.this.multiCallExtensionBoxWindow.updateExtensionStatusColors();
					}				
				}
				
				// Check if the extension has been updated.
				else if (event.getProperty().equals("extensionUpdated")) {
					// The maps must be rekeyed before the header refresh. updateExtensionHeader
					// looks the extension up under its current (new) number and would return early
					// if the old key were still in place.
					LocalExtensionView.this.renameExtension((String)event.getOldValue(), (String)event.getNewValue());
					LocalExtensionView.this.updateExtensionHeader((Extension)event.getSource());
				}
				
				// Check if the name of the extension has changed.
				else if (event.getProperty().equals("nameChanged")) {
					LocalExtensionView.this.updateExtensionHeader((Extension)event.getSource());
				}
				
				// Check if the extensions availability status needs to update.
				else if (event.getProperty().equals("userAvailabilityStatusUpdated") || 
						 event.getProperty().equals("noteUpdated") ||
						 event.getProperty().equals("returnTimeUpdated")) {
					LocalExtensionView.this.updateExtensionAvailabilityStatus((Extension)event.getSource());
				}
				
				// Check if the extension status has changed.
				else if (event.getProperty().equals("extensionStatusUpdated")) {
					// A status change refreshes both the status color and the availability
					// display.
					LocalExtensionView.this.updateExtensionStatus((Extension)event.getSource());
					LocalExtensionView.this.updateExtensionAvailabilityStatus((Extension)event.getSource());
				}
				
				// Check if the do not disturb status has changed.
				else if (event.getProperty().equals("doNotDisturbUpdated")) {
					LocalExtensionView.this.updateDoNotDisturbStatus((Extension)event.getSource());
				}
				
				// Check if a call was added.
				else if (event.getProperty().equals("callAdded")) {
					LocalExtensionView.this.addCall((Call)event.getNewValue());
					LocalExtensionView.this.updateExtensionStatus((Extension)event.getSource());
				}
				
				// Check if a call was removed.
				else if (event.getProperty().equals("callRemoved")) {
					// For callRemoved the source is the Extension and the old value holds the call
					// id.
					LocalExtensionView.this.removeCall(((Extension)event.getSource()).getExtension(),(String)event.getOldValue());
					LocalExtensionView.this.updateExtensionStatus((Extension)event.getSource());
				}
				
				// Check if a call id has changed.
				else if (event.getProperty().equals("callIdChanged")) {
					LocalExtensionView.this.updateCallId(((Extension)event.getSource()).getExtension(),(String)event.getOldValue(),(String)event.getNewValue());
				}
				
				// Check if the agent status has changed.
				else if (event.getProperty().equals("agentStatusUpdated")) {
					LocalExtensionView.this.updateExtensionAgentStatus((Extension)event.getSource());
				}
				
				// Check if the cell phone has changed.
				else if (event.getProperty().equals("cellPhoneUpdated")) {
					LocalExtensionView.this.updateExtensionCellPhone((Extension)event.getSource());
				}
				
				// Check if the recording status has changed.
				else if (event.getProperty().equals("recordingStatusUpdated")) {
					// Call-state events carry the Call as source, unlike the extension events
					// above.
					LocalExtensionView.this.updateCallRecordStatus((Call)event.getSource());
				}
				
				// Check if the mute status has changed.
				else if (event.getProperty().equals("muteStatusUpdated")) {
					LocalExtensionView.this.updateCallMuteStatus((Call)event.getSource());
				}
				
				// Check if the caller id has changed.
				else if (event.getProperty().equals("callerIdUpdated")) {
					LocalExtensionView.this.updateCallCallerId((Call)event.getSource());
				}
				
				// Check if the hold status has changed.
				else if (event.getProperty().equals("onHoldUpdated")) {
					LocalExtensionView.this.updateCallHoldStatus((Call)event.getSource());
				}
				
				// Check if the user availability status name was updated.
				else if (event.getProperty().equals("userAvailabilityStatusNameUpdated")) {
					LocalExtensionView.this.updateUserAvailabilityStatus((UserAvailabilityStatus)event.getSource());
				}
				
				// Check if the user availability status type was updated.
				else if (event.getProperty().equals("userAvailabilityStatusTypeUpdated")) {
					LocalExtensionView.this.updateUserAvailabilityStatus((UserAvailabilityStatus)event.getSource());
				}
			}
		});
	}
	
	/**
	 * This method opens the spy mode menu.
	 * 
	 * @param call the call whose spy mode is set.
	 */
	public static void openSpyModeMenu(final Call call) {
		
		// Create the shell.
		Shell shell = new Shell(Display.getDefault());
		
		// Create the menu.
		Menu menu = new Menu(shell,SWT.POP_UP);
		
		// Create the menu options.
		
		// Mute
		MenuItem mute = new MenuItem(menu,SWT.CHECK);
		mute.setText(Messages.LocalExtensionView_spy_mute_label);
		// Check marks mirror the call's current spy mode. Selecting an item sends that mode to the
		// profile even if it is already checked. The menu does not change the state itself.
		mute.setSelection(call.getSpyMode().equals("mute"));
		mute.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				call.getExtension().getProfile().setSpyModeAction(call.getId(),"mute");
			}
		});

		// Whisper
		MenuItem whisper = new MenuItem(menu,SWT.CHECK);
		whisper.setText(Messages.LocalExtensionView_spy_whisper_label);
		whisper.setSelection(call.getSpyMode().equals("whisper"));
		whisper.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				call.getExtension().getProfile().setSpyModeAction(call.getId(),"whisper");
			}
		});

		MenuItem barge = new MenuItem(menu,SWT.CHECK);
		barge.setText(Messages.LocalExtensionView_spy_barge_label);
		barge.setSelection(call.getSpyMode().equals("barge"));
		barge.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				call.getExtension().getProfile().setSpyModeAction(call.getId(),"barge");
			}
		});
		
		disposeWhenHidden(shell, menu);
		
		// The pop-up is owned by a new shell and shows at the pointer position.
		menu.setVisible(true);
	}
	
	/**
	 * This method disposes the shell that hosts a pop-up menu once the menu closes. The dispose
	 * waits for the event loop, so the chosen item is handled first.
	 */
	static void disposeWhenHidden(final Shell shell, Menu menu) {
		menu.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent event) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						shell.dispose();
					}
				});
			}
		});
	}
	
	/**
	 * This method opens the members menu.
	 */
	public static void openMemberMenu(final Extension extension) {
		
		// Create the shell.
		Shell shell = new Shell(Display.getDefault());
		
		// Create the menu.
		Menu menu = new Menu(shell,SWT.POP_UP);
		
		// Create the agents menu.
		if (!extension.getAgents().isEmpty()) {
			MenuItem agents = new MenuItem(menu,SWT.CASCADE);
			agents.setText(Messages.LocalExtensionView_agents_label);

			// Create the agents.
			Vector<String> agentsVector = new Vector<String>(extension.getAgents());
			// The agents are copied into a Vector before sorting, so the extension's own
			// collection is left untouched.
			Collections.sort(agentsVector);
			
			// Create the agents list sub menu.
			final Menu agentsSubMenu = new Menu(menu);
			agents.setMenu(agentsSubMenu);
			
			// Create the agent options.
			Enumeration<String> e = agentsVector.elements();
			while (e.hasMoreElements()) {
				
				// Grab the member.
				final String agent = e.nextElement();
				
				// Add the member item.
				MenuItem agentItem = new MenuItem(agentsSubMenu,SWT.CHECK);
				agentItem.setText(agent);
				agentItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						extension.getProfile().changeAgentLoginStatusAction(extension.getExtension(),agent);
					}
				});
				// The check mark shows whether the extension is logged into this agent. Selecting
				// the item asks the profile to change that login.
				agentItem.setSelection(extension.isLoggedIntoAgent(agent));
			}
		}
		
		// Create the queue menu.
			if (!extension.getProfile().getQueues().isEmpty()) {
				MenuItem queues = new MenuItem(menu,SWT.CASCADE);
				queues.setText(Messages.LocalExtensionView_queues_label);
				
				// Create the queue members.
				Vector<Queue> queueVector = new Vector<Queue>(extension.getProfile().getQueues().values());
				// The queues are sorted by Queue's natural ordering.
				Collections.sort(queueVector);
				
				// Create the queues list sub menu.
				final Menu queuesSubMenu = new Menu(menu);
				queues.setMenu(queuesSubMenu);
				
				// Create the queue options.
				Enumeration<Queue> e = queueVector.elements();
				while (e.hasMoreElements()) {
					
					// Grab the queue.
					final Queue queue = e.nextElement();
					
					// Add the queue item.
					MenuItem queueItem = new MenuItem(queuesSubMenu,SWT.CHECK);
					queueItem.setText(queue.getName());
					queueItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							
							// Check if we must set a penalty on login and display
	                		// the dialog to set a penalty.
							if (extension.isSetPenaltyOnAgentLogin() && 
									  !extension.isLoggedIntoQueueDynamicly(queue.getName())) {
								LoginPenaltyShell loginPenaltyShell = new LoginPenaltyShell(queue,extension);
								loginPenaltyShell.open();
							} else {
								extension.getProfile().changeDynamicAgentLoginStatusAction(extension.getExtension(),queue.getName(),-1);
							}
						}
					});
					// The check mark shows dynamic login to this queue.
					queueItem.setSelection(extension.isLoggedIntoQueueDynamicly(queue.getName()));
				}
			}
		
		// Create a pause menu if the extension is a queue member.
		if (!extension.getMembers().isEmpty()) {
			MenuItem pause = new MenuItem(menu,SWT.CASCADE);
			pause.setText(Messages.LocalExtensionView_pause_label);
			
			// Create the queue members.
			final Vector<String> queues = new Vector<String>(extension.getMembers().keySet());
			Collections.sort(queues);
			
			// Create the queues list sub menu.
			Menu queueSubMenu = new Menu(pause);
			pause.setMenu(queueSubMenu);
			
			// Add the pause all option.
			MenuItem pauseAllMenuItem = new MenuItem(queueSubMenu,SWT.CASCADE);
			pauseAllMenuItem.setText(Messages.LocalExtensionView_pause_all_label);
			pauseAllMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
		
					// Only members not already paused are collected. The set holds each member
					// once.
					Set<QueueMember> queueMembers = new HashSet<QueueMember>();
					
					// Get the queues.
					Enumeration<String> e = queues.elements();
					while (e.hasMoreElements()) {
						
						// Grab the next queue.
						String queueName = e.nextElement();
						
						// Go through all of the members.
						Enumeration<String> e2 = extension.getMembers().get(queueName).elements();
						while (e2.hasMoreElements()) {
							String memberName = e2.nextElement();
							
							// Grab the queue member
							Queue queue = null;
							QueueMember member = null;
							if ((queue = extension.getProfile().getQueue(queueName)) != null &&
									(member = queue.getMember(memberName)) != null &&
									!member.isPaused()) {
								queueMembers.add(member);
							}
						}
					}
					
					// Check if there are any pause reasons.  If so, open the pause shell.  If not,
					// simply pause all of the members.
					if (extension.getProfile().getPauseReasons().isEmpty()) {
						
						// Get the queue members.
						Iterator<QueueMember> itr = queueMembers.iterator();
						while (itr.hasNext()) {
							
							// Grab the next member.
							QueueMember member = itr.next();
							
							// Pause the member.
							extension.getProfile().pauseUnpauseQueueMemberAction(member.getQueue().getName(), member.getLocation(), extension.getExtension(),"");
						}
						
					} else {
						
						// Create the pause reason shell and open it.
						PauseReasonShell pauseReasonShell = new PauseReasonShell(extension.getProfile(),queueMembers,false);
						pauseReasonShell.open();
					}
				}
			});
			
			// Add the unpause all option.
			MenuItem unpauseAllMenuItem = new MenuItem(queueSubMenu,SWT.CASCADE);
			unpauseAllMenuItem.setText(Messages.LocalExtensionView_unpause_all_label);
			unpauseAllMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
		
					// Get the queues.
					Enumeration<String> e = queues.elements();
					while (e.hasMoreElements()) {
						
						// Grab the next queue.
						String queueName = e.nextElement();
						
						// Go through all of the members.
						Enumeration<String> e2 = extension.getMembers().get(queueName).elements();
						while (e2.hasMoreElements()) {
							String memberName = e2.nextElement();
							
							// Grab the queue member
							Queue queue = null;
							QueueMember member = null;
							if ((queue = extension.getProfile().getQueue(queueName)) != null &&
								(member = queue.getMember(memberName)) != null &&
								member.isPaused()) {
								// Only currently paused members are passed to the pause/unpause
								// action here.
								extension.getProfile().pauseUnpauseQueueMemberAction(queueName,memberName,extension.getExtension(),"");
							}
						}
					}
				}
			});
			
			// Create the seperator.
			new MenuItem(queueSubMenu,SWT.SEPARATOR);
			
			// Create the queue options.
			Enumeration<String> e = queues.elements();
			while (e.hasMoreElements()) {
				
				// Grab the queue name.
				String queueName = e.nextElement();
				
				// Get the members.
				Vector<String> queueMembers = new Vector<String>(extension.getMembers().get(queueName));
				Collections.sort(queueMembers);
				
				// Create the members.
				final MenuItem queueMenuItem = new MenuItem(queueSubMenu,SWT.CASCADE);
				queueMenuItem.setText(queueName);
				
				// Create the members list sub menu.
				final Menu memberSubMenu = new Menu(queueMenuItem);
				queueMenuItem.setMenu(memberSubMenu);
				
				// Create the member options.
				Enumeration<String> e2 = queueMembers.elements();
				while (e2.hasMoreElements()) {
					
					// Grab the member.
					final String memberName = e2.nextElement();
					
					// Add the member item.
					MenuItem memberItem = new MenuItem(memberSubMenu,SWT.CHECK);
					memberItem.setText(memberName);
					
					// Set the selected based on if the queue member is pause.
					Queue queue = null;
					QueueMember member = null;
					if ((queue = extension.getProfile().getQueue(queueName)) != null &&
						(member = queue.getMember(memberName)) != null) {
						// The check mark shows the paused state. It is cleared, and the item
						// disabled, when the queue or member cannot be found.
						memberItem.setSelection(member.isPaused());
					} else {
						memberItem.setSelection(false);
						memberItem.setEnabled(false);
					}
					
					// These are captured when the menu is built. Clicks act on the queue and
					// member found at that moment.
					final Queue fqueue = queue;
					final QueueMember fmember = member;
					memberItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							
							// Check if we need to set the pause reason.
							if (extension.getProfile().getPauseReasons().isEmpty() || 
									fmember.isPaused()) {
								extension.getProfile().pauseUnpauseQueueMemberAction(fqueue.getName(),fmember.getLocation(),extension.getExtension(),"");
							} else {
								PauseReasonShell pauseReasonShell = new PauseReasonShell(extension.getProfile(),new HashSet<QueueMember>(Arrays.asList(fmember)),false);
								pauseReasonShell.open();
							}
						}
					});
					
					// Check if we need to create a set pause reason option.
					if (!extension.getProfile().getPauseReasons().isEmpty() &&
						member != null &&
						member.isPaused()) {
						
						new MenuItem(memberSubMenu,SWT.SEPARATOR);
						MenuItem pauseReasonItem = new MenuItem(memberSubMenu,SWT.PUSH);
						pauseReasonItem.setText(Messages.LocalExtensionView_set_pause_reason_label);
						pauseReasonItem.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent event) {
								PauseReasonShell pauseReasonShell = new PauseReasonShell(extension.getProfile(),new HashSet<QueueMember>(Arrays.asList(fmember)),true);
								pauseReasonShell.open();
							}
						});
					}
				}
			}
		}
		
		// Create the penalty menu if the extension is a queue member.
		
		if (!extension.getMembers().isEmpty()) {
			MenuItem penalty = new MenuItem(menu,SWT.CASCADE);
			penalty.setText(Messages.LocalExtensionView_penalty_label);
			
			// Create the penalty list sub menu.
			Menu queuePenaltySubMenu = new Menu(penalty);
			penalty.setMenu(queuePenaltySubMenu);

			// Create the queues.
			final Vector<String> queues = new Vector<String>(extension.getMembers().keySet());
			Collections.sort(queues);
			
			// Create the queue options.
			Enumeration<String> e = queues.elements();
			while (e.hasMoreElements()) {
				
				// Grab the queue name.
				String queueName = e.nextElement();
				
				// Get the members.
				Vector<String> queueMembers = new Vector<String>(extension.getMembers().get(queueName));
				Collections.sort(queueMembers);
				
				// Create the members.
				MenuItem queueMenuItem = new MenuItem(queuePenaltySubMenu,SWT.CASCADE);
				queueMenuItem.setText(queueName);
				
				// Create the members list sub menu.
				Menu memberSubMenu = new Menu(queueMenuItem);
				queueMenuItem.setMenu(memberSubMenu);
				
				// Create the member options.
				Enumeration<String> e2 = queueMembers.elements();
				while (e2.hasMoreElements()) {
					
					// Grab the member.
					final String memberName = e2.nextElement();
					
					Queue queue = null;
					QueueMember member = null;
					// The label shows 0, and the item is disabled, when the queue or member cannot
					// be found. Example: member "SIP/201" with penalty 3 is shown as "SIP/201[3]".
					int penaltyInt = 0;
					if ((queue = extension.getProfile().getQueue(queueName)) != null &&
						(member = queue.getMember(memberName)) != null) {
						penaltyInt = member.getPenalty();
					}

					
					// Add the member item.
					MenuItem memberItem = new MenuItem(memberSubMenu,SWT.PUSH);
					memberItem.setText(memberName + "[" + penaltyInt + "]");
					memberItem.setEnabled(member != null);
					final QueueMember fmember = member;
					memberItem.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							// The dialog is opened for the member found when the menu was built.
							PenaltyShell penaltyShell = new PenaltyShell(fmember);
							penaltyShell.open();
						}
					});
				}
			}
		}
		
		// Display the menu.
		disposeWhenHidden(shell, menu);
		menu.setVisible(true);
 	}


	/**
	 * The view requests no particular focus.
	 */
	public void setFocus() {
		
	}
	
	/**
	 * This method disposes of the LocalExtension.
	 */
	public void dispose() {
		
		// Remove the profile listener.
		if (profile != null) {
			// This undoes every registration made by this view: the profile, each tracked status,
			// each tracked call and each tracked extension.
			profile.removeProfileModificationListener(this);
		}
		
		Enumeration<UserAvailabilityStatus> e = statuses.elements();
		while (e.hasMoreElements()) {
			e.nextElement().removeUserAvailabilityStatusModificationListener(this);
		}
		
		Enumeration<Hashtable<String,Call>> e1 = calls.elements();
		while (e1.hasMoreElements()) {
			Enumeration<Call> e2 = e1.nextElement().elements();
			while (e2.hasMoreElements()) {
				e2.nextElement().removeCallModificationListener(this);
			}
		}
		
		Enumeration<Extension> e2 = extensions.elements();
		while (e2.hasMoreElements()) {
			e2.nextElement().removeExtensionModificationListener(this);
		}
		
		if (callBoxGradientImage != null) {
			// The gradient image belongs to this view and is freed with it.
			callBoxGradientImage.dispose();
		}
	}
}
