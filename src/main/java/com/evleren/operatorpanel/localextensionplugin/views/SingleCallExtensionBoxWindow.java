/*
 * Shows one SingleCallExtensionBox per local extension of a profile, with a talk-time clock for
 * any box whose extension has a call. addExtensionBox builds a box, fills it by calling the update
 * methods, and wires its button clicks, right-click menu, drops and drags to Profile actions.
 * After that, outside code calls the update methods one by one to refresh a single part of a box,
 * and each does nothing for a number that has no box. The top call is the first element of the
 * extension's call stack. Each clock runs on its own java.util.Timer thread and writes back
 * through Display.syncExec. clean, removeExtensionBox, updateTopCall and disposal stop the clocks.
 */
package com.evleren.operatorpanel.localextensionplugin.views;

import com.evleren.operatorpanel.browser.view.BrowserView;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.CallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.HeldCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.MeetMeUserCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.ParkedCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.QueueCallTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.draganddrop.VoiceMailTransfer;
import com.evleren.operatorpanel.connectioncoreplugin.model.Call;
import com.evleren.operatorpanel.connectioncoreplugin.model.Call.CallStatus;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension.ExtensionStatus;
import com.evleren.operatorpanel.connectioncoreplugin.model.HeldCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.MeetMeRoom;
import com.evleren.operatorpanel.connectioncoreplugin.model.ParkedCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
import com.evleren.operatorpanel.connectioncoreplugin.model.UserAvailabilityStatus;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;
import com.evleren.operatorpanel.localextensionplugin.Activator;
import com.evleren.operatorpanel.localextensionplugin.views.SingleCallExtensionBox.ButtonClickedEvent;
import com.evleren.operatorpanel.localextensionplugin.views.SingleCallExtensionBox.ButtonClickedListener;
import com.evleren.operatorpanel.localextensionplugin.views.SingleCallExtensionBox.DragEvent;
import com.evleren.operatorpanel.localextensionplugin.views.SingleCallExtensionBox.DropEvent;
import com.evleren.operatorpanel.localextensionplugin.views.SingleCallExtensionBox.Status;
import com.evleren.operatorpanel.statusutilities.view.StatusNoteWindow;
import com.evleren.operatorpanel.themeplugin.model.ImageBank;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Composite holding the single-call extension boxes of a profile.
 * It contains the basic functionality of adding and updating boxes.
 * 
 * @see LocalExtensionView
 */
public class SingleCallExtensionBoxWindow extends Composite {
	/**
	 * Source of every button-enable flag and status colour the boxes use, and of the extension URL
	 * templates. Actions are sent through extension.getProfile() instead.
	 */
	private Profile profile = null;
	/**
	 * Boxes keyed by the extension number string from Extension.getExtension(). Each update method
	 * finds its box through this key.
	 */
	private Hashtable<String, SingleCallExtensionBox> boxes = null;
	/**
	 * Talk-time clocks, keyed like boxes. An entry exists only while the last updateTopCall for
	 * that number found a top call.
	 */
	private Hashtable<String, SingleCallExtensionBoxTimer> timers = null;

	/**
	 * SingleCallExtensionBoxWindow constructor
	 * 
	 * @param parent
	 * @param style
	 * @param profile
	 */
	public SingleCallExtensionBoxWindow(Composite parent, int style, Profile profile) {
		super(parent, style);
		this.profile = profile;
		boxes = new Hashtable<String, SingleCallExtensionBox>();
		timers = new Hashtable<String, SingleCallExtensionBoxTimer>();
		setLayout(new GridLayout());
		// Cancels every clock's background thread when the window goes away, so no tick keeps
		// running against disposed boxes.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				Enumeration<SingleCallExtensionBoxTimer> e = timers.elements();
				while (e.hasMoreElements()) {
					SingleCallExtensionBoxTimer timer = e.nextElement();
					timer.stopTimer();
				}
			}
		});
	}
	
	/**
	 * Removes all the widgets from the window
	 */
	public void clean() {
		// Stops the clocks before the boxes are disposed, so a late tick has no live box to write
		// into.
		Enumeration<SingleCallExtensionBoxTimer> e = timers.elements();
		while (e.hasMoreElements()) {
			SingleCallExtensionBoxTimer timer = e.nextElement();
			timer.stopTimer();
		}
		
		// Disposes each box, which removes it from this composite.
		Enumeration<SingleCallExtensionBox> e1 = boxes.elements();
		while (e1.hasMoreElements()) {
			SingleCallExtensionBox box = e1.nextElement();
			box.dispose();
		}
		
		// Replaces both tables with new empty ones, so later lookups find nothing for the old
		// numbers. No layout() is done here.
		boxes = new Hashtable<String, SingleCallExtensionBox>();
		timers = new Hashtable<String, SingleCallExtensionBoxTimer>();
		
	}

	/**
	 * Adds an extension box into the window
	 * 
	 * @param extension
	 */
	public void addExtensionBox(final Extension extension) {
		// A second add for a number that already has a box is ignored. The key is the extension
		// number, not the Extension object.
		if (!boxes.containsKey(extension.getExtension())) {
			GridData boxData = new GridData();
			boxData.grabExcessHorizontalSpace = true;
			boxData.horizontalAlignment = GridData.FILL;
			
			
			
			// The box is put into the table before the update calls below, because each update
			// method looks the box up by number and would otherwise skip it.
			final SingleCallExtensionBox box = new SingleCallExtensionBox(this, SWT.BORDER);
			box.setLayoutData(boxData);
			boxes.put(extension.getExtension(), box);
			
			// Redraw stays off while the box is filled. The update calls pass false for
			// lockOnRedraw so they do not turn it back on midway; it is restored after layout().
			box.setRedraw(false);
			
			updateStatus(extension);
			updateDoNotDisturbStatus(extension);
			updateSelectedStatus(extension);
			updateAvailabilityStatus(extension,false);
			updateHeader(extension);
			updateAgentStatus(extension);
			// Starts the talk-time clock if the extension already has a call, and sets the call
			// buttons.
			updateTopCall(extension,false);
			updateCellPhone(extension);
			
			// These four buttons depend only on profile flags, not on any call.
			// updateEnabledButtons reapplies them later.
			box.setShowCellPhone(profile.isCellPhoneExtensionButtonEnabled());
			box.setShowVoiceMail(profile.isVoiceMailExtensionButtonEnabled());
			box.setShowAgent(profile.isAgentExtensionButtonEnabled());
			box.setShowDoNotDisturb(profile.isDoNotDisturbExtensionButtonEnabled());
			
			
			
			
			
			box.addButtonClickedListener(new ButtonClickedListener(){

				// Makes this extension the selected originating extension. The hold, park, cell
				// phone and voice mail buttons below need that selection and do nothing without
				// it.
				public void selectedButtonClicked(ButtonClickedEvent event) {
					extension.getProfile().setSelectedOriginatingExtension(extension);
				}
				
				public void agentButtonClicked(ButtonClickedEvent event) {
					LocalExtensionView.openMemberMenu(extension);
					
				}
				
				public void doNotDisturbButtonClicked(ButtonClickedEvent event) {
					extension.getProfile().toggleDoNotDisturbAction(extension.getExtension());
				}

				// Hold needs both a top call and a selected originating extension. The top call's
				// linked channel is moved from this extension to "hold", and the originating
				// extension's number is passed last.
				public void holdButtonClicked(ButtonClickedEvent event) {
					Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
					if (topCall != null) {
						if (extension.getProfile().getSelectedOriginatingExtension() != null) {
							extension.getProfile().transferAction(
									topCall.getLinkedChannelId(),
									"extension",
									extension.getExtension(),
									"hold",
									extension.getProfile().getSelectedOriginatingExtension().getExtension(),
									false);
						}
					}
				}

				// Same as hold, but with "park" as the target type.
				public void parkButtonClicked(ButtonClickedEvent event) {
					Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
					if (topCall != null) {
						if (extension.getProfile().getSelectedOriginatingExtension() != null) {
							extension.getProfile().transferAction(
									topCall.getLinkedChannelId(),
									"extension",
									extension.getExtension(),
									"park",
									extension.getProfile().getSelectedOriginatingExtension().getExtension(),
									false);
						}
					}
				}
				
				// Toggles recording from the top call's current flag: stop when it is recording,
				// start when it is not. The call id and this extension's number are passed.
				public void recordButtonClicked(ButtonClickedEvent event) {
					Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
					if (topCall != null) {
						if (topCall.isRecording()) {
							extension.getProfile().stopMonitorCallAction(topCall.getId(),
									extension.getExtension());
						} else {
							extension.getProfile().monitorCallAction(topCall.getId(),
									extension.getExtension());
						}
					}
				}
				
				// Hangs up the top call by its id. With no call nothing happens.
				public void hangupButtonClicked(ButtonClickedEvent event) {
					Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
					if (topCall != null) {
						extension.getProfile().hangupCallAction(topCall.getId());
					}
				}

				// For a spy call this opens the spy-mode menu instead of muting. Otherwise it
				// toggles mute with the call's conference user number and room number.
				public void muteButtonClicked(ButtonClickedEvent event) {
					Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
					if (topCall != null) {
						if (topCall.isSpy()) {
							LocalExtensionView.openSpyModeMenu(topCall);
						} else {
							if (topCall.isMuted()) {
								
								extension.getProfile().unmuteCallAction(
										extension.getExtension(),
										topCall.getUserNumber(),
										topCall.getRoomNumber());
								
							} else {

								extension.getProfile().muteCallAction(
										extension.getExtension(),
										topCall.getUserNumber(),
										topCall.getRoomNumber());

							}
						}
					}
				}

				// Originates a call from the selected originating extension to this extension's
				// cell phone. It does nothing when nothing is selected.
				public void cellPhoneButtonClicked(ButtonClickedEvent event) {
					Extension selectedOriginatingExtension = extension.getProfile().getSelectedOriginatingExtension();
					if (selectedOriginatingExtension != null) {
						extension.getProfile().originateToCellphoneAction(
								selectedOriginatingExtension.getExtension(),
								extension.getExtension());
					}
				}

				// Same as the cell phone button, but originates to this extension's voice mail.
				public void voiceMailButtonClicked(ButtonClickedEvent event) {
					Extension selectedOriginatingExtension = extension.getProfile().getSelectedOriginatingExtension();
					if (selectedOriginatingExtension != null) {
						extension.getProfile().originateToVoicemailAction(
								selectedOriginatingExtension.getExtension(),
								extension.getExtension());
					}
				}
				
			});

			box.addMouseListener(new MouseAdapter() {

				public void mouseDown(MouseEvent event) {
					// Mouse button 3 is the secondary (right) button. Any other button opens no
					// menu.
					if (event.button == 3) {

						// A new shell on the default display parents the pop-up menu. Both are
						// handed to disposeWhenHidden at the end.
						Shell s = new Shell(Display.getDefault());
						Menu m = new Menu(s, SWT.POP_UP);

						MenuItem availability = new MenuItem(m, SWT.CASCADE);
						availability
								.setText(Messages.LocalExtensionSingleCallBox_availability_label);

						Menu subMenu = new Menu(m);
						availability.setMenu(subMenu);

						MenuItem note = new MenuItem(m, SWT.PUSH);
						note
								.setText(Messages.LocalExtensionSingleCallBox_note_label);

						// Copies the profile's statuses into a Vector and sorts them by their
						// natural order, so the submenu order does not depend on the map's order.
						Vector<UserAvailabilityStatus> statuses = new Vector<UserAvailabilityStatus>(
								extension.getProfile()
										.getUserAvailabilityStatuss().values());
						Collections.sort(statuses);
						for (Enumeration<UserAvailabilityStatus> e = statuses
								.elements(); e.hasMoreElements();) {
							UserAvailabilityStatus status = e.nextElement();

							MenuItem statusItem = new MenuItem(subMenu, SWT.PUSH);

							// Only AVAILABLE, UNAVAILABLE and OUT get an icon. Any other type gets
							// a menu item with no image.
							switch (status.getType()) {
							case AVAILABLE:
								statusItem.setImage(ImageBank.getImage("userAvailable")); //$NON-NLS-1$
								break;
							case UNAVAILABLE:
								statusItem
										.setImage(ImageBank.getImage("userUnavailable")); //$NON-NLS-1$
								break;
							case OUT:
								statusItem.setImage(ImageBank.getImage("userAway")); //$NON-NLS-1$
								break;
							}

							// Only a status named exactly "Available" shows the localized label.
							// Every other name is shown as it is.
							String statusName = status.getName()
									.equals("Available") ? Messages.LocalExtensionSingleCallBox_available : status.getName(); //$NON-NLS-1$
							statusItem.setText(statusName);
							statusItem.addListener(SWT.Selection, new Listener() {
								// Sends the raw status name, not the shown label, so the localized
								// "Available" still sets the status named "Available".
								public void handleEvent(Event event) {
									extension
											.getProfile()
											.setExtensionUserAvailabilityStatusAction(
													extension.getExtension(),
													status.getName());
								}
							});
						}

						note.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event event) {
								 
								new StatusNoteWindow(extension.getProfile(),
										extension, false).open();

							}
						});

						// The extension URL submenu is only added when the profile defines at
						// least one URL template.
						if (!profile.getExtesnionUrls().isEmpty()) {
							MenuItem extensionUrls = new MenuItem(m,
									SWT.CASCADE);
							extensionUrls
									.setText(Messages.LocalExtensionSingleCallBox_extension_urls_lable);

							Menu urlSubMenu = new Menu(m);
							extensionUrls.setMenu(urlSubMenu);

							for (Map.Entry<String, String> extensionUrl : profile.getExtesnionUrls().entrySet()) {
								// Puts the extension number into the template: a template ending
								// in "ext=%EXTENSION%" becomes "ext=201" for extension 201.
								String url = extensionUrl.getValue().replace(
										"%EXTENSION%", extension.getExtension()); //$NON-NLS-1$
								// label and url are copied into locals so the selection listener
								// below can use them.
								String label = extensionUrl.getKey();

								MenuItem urlItem = new MenuItem(urlSubMenu,
										SWT.PUSH);
								urlItem.setText(extensionUrl.getKey());

								urlItem.addListener(SWT.Selection, new Listener() {
									public void handleEvent(Event event) {
										BrowserView.getInstance().setURL(label,
												url);
									}
								});
							}
						}

						// Hands the shell and menu to LocalExtensionView before the menu is shown.
						LocalExtensionView.disposeWhenHidden(s, m);
						m.setVisible(true);
					}
				}
			});

			box.addDropListener(new SingleCallExtensionBox.DropListener() {

				// Checks the drop types in order and acts on the first one whose transfer type and
				// data class both match. DROP_MOVE is set before the profile check, so a drop from
				// another profile is still reported as a move.
				public void dropOnExtension(DropEvent event) {
					if (CallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof Call) {
						event.detail = DND.DROP_MOVE;

						
						Call call = (Call) event.data;
						// Needs the same profile name and a different Extension object. A call
						// dropped back onto its own box does nothing.
						if (call.getExtension().getProfile().getName().equals(
								extension.getProfile().getName())
								&& extension != call.getExtension()) {
							extension.getProfile().transferAction(
									call.getLinkedChannelId(),
									"extension",
									call.getExtension().getExtension(),
									"extension",
									extension.getExtension(),
									false);

						}
					} else if (QueueCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof Queue.QueueChannel) {
						event.detail = DND.DROP_MOVE;

						// A queued call is moved from its queue, named by queue name, to this
						// extension, using the queue channel id.
						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if (queueCall.queue.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									queueCall.id,
									"queue",
									queueCall.queue.getName(),
									"extension",
									extension.getExtension(),
									false);

						}
					} else if (HeldCallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof HeldCall) {
						event.detail = DND.DROP_MOVE;

						// A held call has no source number, so an empty string is passed with the
						// "hold" source type.
						HeldCall heldCall = (HeldCall) event.data;
						if (heldCall.getProfile().getName().equals(
								extension.getProfile().getName())) {
							
							extension.getProfile().transferAction(
									heldCall.getId(),
									"hold",
									"",
									"extension",
									extension.getExtension(),
									false);
							
						}
					} else if (ParkedCallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof ParkedCall) {
						event.detail = DND.DROP_MOVE;

						// A parked call is unparked to this extension by lot number. A lot from
						// another profile shows a warning instead.
						ParkedCall parkedCall = (ParkedCall) event.data;
						if (parkedCall.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().unparkCallAction(
									extension
											.getExtension(),parkedCall.getLotNumber());
						} else {
							MessageDialog
							.openWarning(
									Activator.getDefault()
											.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
									
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionMultiCallBox_cannot_transfer_calls_across_profiles_body);
							
						}
					} else if (MeetMeUserCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof MeetMeRoom.MeetMeUser) {
						event.detail = DND.DROP_MOVE;
						// Moves a conference user's channel from its room, given by room number,
						// to this extension.
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if (user.room.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									user.channelId,
									"meetMeRoom",
									user.room.getNumber(),
									"extension",
									extension.getExtension(),
									false);
						}
					} else if (VoiceMailTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof Profile.VoiceMailItem) {
						event.detail = DND.DROP_MOVE;
						// Dropping a voice mail on the extension area asks this extension to
						// listen to it. It passes the owner's extension, the folder id and the
						// message id.
						Profile.VoiceMailItem voiceMail = (Profile.VoiceMailItem) event.data;
						if (voiceMail.profile.getName().equals(
								extension.getProfile().getName())) {

							// Maps the folder enum to the id string passed to the action. For
							// example, OLD gives "old".
							String folderId = null;
							switch (voiceMail.folder) {
							case INBOX:
								folderId = "inbox";
								break;
							case OLD:
								folderId = "old";
								break;
							case WORK:
								folderId = "work";
								break;
							case FAMILY:
								folderId = "family";
								break;
							case FRIENDS:
								folderId = "friends";
								break;
							}

							extension.getProfile().listenToVoiceMailAction(
									extension.getExtension(),
									voiceMail.extension, folderId, voiceMail.id);
							
						}
					} else {
						// Any other data is rejected with DROP_NONE.
						event.detail = DND.DROP_NONE;
					}
				}

				// The cell phone target accepts calls, held calls, queued calls and conference
				// users, each sent with target type "cellphone". A drop from another profile is
				// skipped without a warning.
				public void dropOnCellPhone(DropEvent event) {
					if (CallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof Call) {
						event.detail = DND.DROP_MOVE;

						
						Call call = (Call) event.data;
						if (call.getExtension().getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									call.getLinkedChannelId(),
									"extension",
									call.getExtension().getExtension(),
									"cellphone",
									extension.getExtension(),
									false);
							
						}
					} else if (HeldCallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof HeldCall) {
						event.detail = DND.DROP_MOVE;

						HeldCall heldCall = (HeldCall) event.data;
						if (heldCall.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									heldCall.getId(),
									"hold",
									"",
									"cellphone",
									extension.getExtension(),
									false);
							
						}
					} else if (QueueCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof Queue.QueueChannel) {
						event.detail = DND.DROP_MOVE;

						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if (queueCall.queue.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									queueCall.id,
									"queue",
									queueCall.queue.getName(),
									"cellphone",
									extension.getExtension(),
									false);
							
						}
					} else if (MeetMeUserCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof MeetMeRoom.MeetMeUser) {
						event.detail = DND.DROP_MOVE;
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if (user.room.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									user.channelId,
									"meetMeRoom",
									user.room.getNumber(),
									"cellphone",
									extension.getExtension(),
									false);
						}
					} else {
						event.detail = DND.DROP_NONE;
					}
				}

				// The voice mail target uses target type "voicemail". For calls, held calls and
				// queued calls, a drop from another profile shows a warning. For conference users
				// it is skipped without one.
				public void dropOnVoiceMail(DropEvent event) {
					if (CallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof Call) {
						event.detail = DND.DROP_MOVE;

						
						Call call = (Call) event.data;
						if (call.getExtension().getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									call.getLinkedChannelId(),
									"extension",
									call.getExtension().getExtension(),
									"voicemail",
									extension.getExtension(),
									false);
							
						} else {

						MessageDialog
								.openWarning(
										Activator.getDefault()
												.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
										Messages.LocalExtensionMultiCallBox_cannot_transfer_calls_across_profiles_body);
						
			
						}

					} else if (HeldCallTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof HeldCall) {
						event.detail = DND.DROP_MOVE;

						HeldCall heldCall = (HeldCall) event.data;
						if (heldCall.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									heldCall.getId(),
									"hold",
									"",
									"voicemail",
									extension.getExtension(),
									false);
							
						} else {
							MessageDialog
							.openWarning(
									Activator.getDefault()
											.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionMultiCallBox_cannot_transfer_calls_across_profiles_body);
			
				}
					} else if (QueueCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof Queue.QueueChannel) {
						event.detail = DND.DROP_MOVE;

						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if (queueCall.queue.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									queueCall.id,
									"queue",
									queueCall.queue.getName(),
									"voicemail",
									extension.getExtension(),
									false);
						} else {
							MessageDialog
							.openWarning(
									Activator.getDefault()
											.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionMultiCallBox_cannot_transfer_calls_across_profiles_body);
			
						}
					} else if (MeetMeUserCallTransfer.getInstance()
							.isSupportedType(event.currentDataType)
							&& event.data instanceof MeetMeRoom.MeetMeUser) {
						event.detail = DND.DROP_MOVE;
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if (user.room.getProfile().getName().equals(
								extension.getProfile().getName())) {
							extension.getProfile().transferAction(
									user.channelId,
									"meetMeRoom",
									user.room.getNumber(),
									"voicemail",
									extension.getExtension(),
									false);
						}
					} else if (VoiceMailTransfer.getInstance().isSupportedType(
							event.currentDataType)
							&& event.data instanceof Profile.VoiceMailItem) {
						event.detail = DND.DROP_MOVE;
						Profile.VoiceMailItem voiceMail = (Profile.VoiceMailItem) event.data;
						// A voice mail is forwarded only within the same profile and only when it
						// belongs to another extension. It goes from the owning extension to this
						// one.
						if (voiceMail.profile.getName().equals(
								extension.getProfile().getName())
								&& voiceMail.extension.equals(extension.getExtension()) == false) {


							String folderId = null;
							switch (voiceMail.folder) {
							case INBOX:
								folderId = "inbox";
								break;
							case OLD:
								folderId = "old";
								break;
							case WORK:
								folderId = "work";
								break;
							case FAMILY:
								folderId = "family";
								break;
							case FRIENDS:
								folderId = "friends";
								break;
							}

							extension.getProfile().forwardVoiceMailAction(
									voiceMail.extension, extension
											.getExtension(), folderId,
									voiceMail.id);
						}
					} else {
						event.detail = DND.DROP_NONE;
					}
				}

			});

			// Dragging the header carries the Extension itself. Dragging the body carries the top
			// call, or the Extension when there is no call.
			box.setDragListener(new SingleCallExtensionBox.DragListener() {

				public void setData(DragEvent event) {
					
					if (event.headerDrag) {
						event.data = extension;
					} else {
						event.data = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : extension;
					}
					
				}

			});

			// Lays out the new box before redraw is turned back on, so it first paints at its
			// final size.
			layout();
			box.setRedraw(true);
		}
	}

	/**
	 * Removes an extension box from the window
	 * 
	 * @param extension
	 */
	public void removeExtensionBox(String extension) {
		// Stops the box's clock before disposing it, then lays out so the remaining boxes close
		// the gap. An unknown number is ignored.
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension)) != null) {
			SingleCallExtensionBoxTimer timer = null;
			if ((timer = timers.get(extension)) != null) {
				timer.stopTimer();
				timers.remove(extension);
			}
			box.dispose();
			layout();
			boxes.remove(extension);
		}
	}

	/**
	 * Renames an extension box in the window
	 * 
	 * @param oldName
	 * @param newName
	 */
	public void renameExtension(String oldName, String newName) {
		// Moves the box and clock entries to the new key without changing what the box shows. The
		// header keeps its old text until updateHeader runs.
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(oldName)) != null) {
			boxes.put(newName, box);
			boxes.remove(oldName);
		}

		SingleCallExtensionBoxTimer timer = null;
		if ((timer = timers.get(oldName)) != null) {
			timers.put(newName, timer);
			timers.remove(oldName);
		}
	}

	/**
	 * Updates the top call in an extension box
	 * 
	 * @param extension
	 * @param lockOnRedraw
	 */
	public void updateTopCall(Extension extension, boolean lockOnRedraw) {
		// Any old clock is always cancelled and dropped first. When there is a top call, a new
		// clock is created from that call's linked time.
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			SingleCallExtensionBoxTimer timer = null;
			if ((timer = timers.get(extension.getExtension())) != null) {
				timer.stopTimer();
				timers.remove(extension.getExtension());
			}

			// lockOnRedraw is false when called from addExtensionBox, which already manages
			// redraw. Other callers pass true to batch the changes below.
			if (lockOnRedraw) {
				box.setRedraw(false);
			}

			Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack()
					.get(0) : null;
			if (topCall != null) {
				box.setCallerId(Utilities.formatCallerId(topCall
						.getTalkingToName(), topCall.getTalkingToNumber()));
				timers.put(extension.getExtension(),
						new SingleCallExtensionBoxTimer(box, topCall
								.getLinkedTime()));

				// Example: a RINGING call that is not on hold, with all flags on, shows hold,
				// park, hangup and mute when conferenced. Record stays hidden, because it also
				// needs the call to be neither RINGING nor PENDING.
				box.setShowHold(profile.isHoldExtensionButtonEnabled()
						&& (topCall.getCallStatus() != CallStatus.PENDING && topCall
								.isOnHold() == false));
				box.setShowPark(profile.isParkExtensionButtonEnabled()
						&& topCall.getCallStatus() != CallStatus.PENDING);
				box.setShowRecord(profile.isRecordExtensionButtonEnabled()
						&& (topCall.getCallStatus() != CallStatus.RINGING && topCall
								.getCallStatus() != CallStatus.PENDING));
				box.setShowHangup(profile.isHangupExtensionButtonEnabled());
				// Mute is offered only for conference or spy calls.
				box.setShowMute((topCall.isInConference() || topCall.isSpy())
						&& profile.isMuteExtensionButtonEnabled());
				box.setRecordOn(topCall.isRecording());
				// The muted indicator is also on when a spy call's spy mode is "mute".
				box.setMutedOn(topCall.isMuted() || topCall.getSpyMode().equals("mute"));
			} else {
				// With no call, every call control is hidden and both the caller ID and talk time
				// are cleared.
				box.setCallerId("");
				box.setTalkTime("");
				box.setShowHold(false);
				box.setShowPark(false);
				box.setShowRecord(false);
				box.setShowHangup(false);
				box.setShowMute(false);
				box.setRecordOn(false);
				box.setMutedOn(false);
			}
			if (lockOnRedraw) {
				box.setRedraw(true);
			}
		}
	}

	/**
	 * Updates the availability status for an extension box
	 * 
	 * @param extension
	 * @param lockOnRedraw
	 */
	public void updateAvailabilityStatus(Extension extension,
			boolean lockOnRedraw) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			if (lockOnRedraw) {
				box.setRedraw(false);
			}
			
			
			// The note marker is set when the note text is not empty or a return time (non-zero)
			// is set.
			box.setNoteSet(!extension.getNote().equals("") || extension.getReturnTime()!=0L);
			
			// A registered extension shows its status name in brackets, for example "[Lunch]". The
			// name "Available" is replaced by the localized label.
			if (extension.isRegisterd()) {
				String statusName = extension.getUserAvailabilityStatus()
				.getName();
				box.setStatus("[" +((statusName.equals("Available"))?Messages.LocalExtensionSingleCallBox_available:statusName )+"]");
				switch (extension.getUserAvailabilityStatus().getType()) {
				case AVAILABLE:
					
					box.setStatusType(Status.AVAILABLE);
					
					break;
				case UNAVAILABLE:
					box.setStatusType(Status.UNAVAILABLE);
					break;
				case OUT:
					box.setStatusType(Status.OUT);
					break;
				}
				
			} else {

				// An unregistered extension shows the logged-off text and the LOGGED_OFF type,
				// whatever its availability status is.
				box.setStatus("[" +Messages.LocalExtensionMultiCallBox_logged_off_status+"]");
				box.setStatusType(Status.LOGGED_OFF);
			}
			if (lockOnRedraw) {
				box.setRedraw(true);
			}
		}
	}

	/**
	 * Updates the status for an extension box
	 * 
	 * @param extension
	 */
	public void updateStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			Call topCall = null;
			// With a call, the colour follows the top call's status. A status not listed in the
			// switch leaves the current colour.
			if (!extension.getCallStack().isEmpty()
					&& (topCall = extension.getCallStack().firstElement()) != null) {
				switch (topCall.getCallStatus()) {
				case LOCAL_LINKED:
					box.setBackgroundColor(profile.getLocalLinkedColor());
					break;
				case OUTSIDE_LINKED:
					box.setBackgroundColor(profile.getOutsideLinkedColor());
					break;
				case QUEUE_LINKED:
					box.setBackgroundColor(profile.getQueueLinkedColor());
					break;
				case RINGING:
					box.setBackgroundColor(profile.getRingingColor());
					break;
				case PENDING:
					box.setBackgroundColor(profile.getPendingColor());
					break;
				}

			} else if (extension.getExtensionStatus() == ExtensionStatus.RINGING) {
				box.setBackgroundColor(profile.getRingingColor());
			} else if (extension.getExtensionStatus() == ExtensionStatus.UNREGISTERD) {
				box.setBackgroundColor(profile.getUnregisteredColor());
			} else {
				box.setBackgroundColor(profile.getRegisteredColor());
			}

		}

	}

	/**
	 * Updates the do not disturb status for an extension box
	 * 
	 * @param extension
	 */
	public void updateDoNotDisturbStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// The same do-not-disturb flag is passed to both setters on the box.
			box.setDoNotDisturb(extension.isDoNotDisturb());
			box.setDoNotDisturbOn(extension.isDoNotDisturb());
		}
	}
	
	/**
	 * Updates the selected status for an extension box
	 * 
	 * @param extension
	 */
	public void updateSelectedStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// Compares by reference, so the box is marked selected only when the profile holds
			// this same Extension object.
			box.setSelected(extension.getProfile().getSelectedOriginatingExtension()==extension);
		}
	}

	/**
	 * Updates the header text for an extension box
	 * 
	 * @param extension
	 */
	public void updateHeader(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// The header shows the name, then the number in angle brackets. For example,
			// "Reception" with number 201 gives "Reception<201>".
			box.setExtensionHeader(extension.getName() + "<"
					+ extension.getExtension() + ">");
		}
	}

	/**
	 * Updates the agent status for an extension box
	 * 
	 * @param extension
	 */
	public void updateAgentStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			box.setAgentOn(extension.isAgentLoggedIn());
		}
	}

	/**
	 * Updates the record status for an extension box
	 * 
	 * @param extension
	 */
	public void updateRecordStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// With no call, the record indicator is off.
			box
					.setRecordOn((!extension.getCallStack().isEmpty()) ? extension
							.getCallStack().get(0).isRecording()
							: false);
		}
	}

	/**
	 * Updates the callerId for an extension box
	 * 
	 * @param extension
	 */
	public void updateCallerId(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// An empty call stack leaves the caller ID unchanged. updateTopCall is what clears it.
			if (!extension.getCallStack().isEmpty()) {
				Call topCall = extension.getCallStack().get(0);
				box.setCallerId(Utilities.formatCallerId(topCall
						.getTalkingToName(), topCall.getTalkingToNumber()));
			}
		}
	}
	
	/**
	 * Updates the mute status for an extension box
	 * 
	 * @param extension
	 */
	public void updateMuteStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// With no call, the mute indicator is off. Only the top call's isMuted flag is used
			// here.
			box
					.setMutedOn((!extension.getCallStack().isEmpty()) ? extension
							.getCallStack().get(0).isMuted()
							: false);
		}
	}
	
	/**
	 * Updates the hold button visibility for an extension box
	 * 
	 * @param extension
	 */
	public void updateCallHoldStatus(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// An empty call stack hides hold. Otherwise hold shows when the profile enables it and
			// the top call is neither pending nor on hold, as in updateTopCall.
			Call topCall = (!extension.getCallStack().isEmpty()) ? extension.getCallStack().get(0) : null;
			box
			.setShowHold(topCall != null && profile.isHoldExtensionButtonEnabled() && topCall.getCallStatus() != CallStatus.PENDING && !topCall.isOnHold());
		}
	}
	
	/**
	 * Updates the cell phone tooltip for an extension box
	 * 
	 * @param extension
	 */
	public void updateCellPhone(Extension extension) {
		SingleCallExtensionBox box = null;
		if ((box = boxes.get(extension.getExtension())) != null) {
			// Shows the extension's cell phone value as the cell phone button's tooltip.
			box.setCellPhoneToolTipValue(extension.getCellPhone());
		}
	}
	
	
	/**
	 * Updates the enabled status for all extension boxes 
	 */
	public void updateEnabledButtons() {
		// Reapplies the profile's button flags to every box. The Extension is found again by
		// number through the profile. Caller ID and clocks are not touched.
		for (Enumeration<String> e = boxes.keys(); e.hasMoreElements();) {
			String extensionNumber = e.nextElement();
			final SingleCallExtensionBox box = boxes.get(extensionNumber);
			
			box.setRedraw(false);
			box.setShowCellPhone(profile.isCellPhoneExtensionButtonEnabled());
			box.setShowVoiceMail(profile.isVoiceMailExtensionButtonEnabled());
			box.setShowAgent(profile.isAgentExtensionButtonEnabled());
			box.setShowDoNotDisturb(profile.isDoNotDisturbExtensionButtonEnabled());
			
			Extension extension  = null;
			Call topCall = null;
			
			// An extension unknown to the profile is handled like one with no call: all call
			// controls are hidden.
			if ((extension = profile.getLocalExtension(extensionNumber)) != null && !extension.getCallStack().isEmpty() && 
					(topCall = extension.getCallStack().get(0)) != null) {
				box.setShowHold(profile.isHoldExtensionButtonEnabled() && 
						topCall.getCallStatus() != CallStatus.PENDING &&
						!topCall.isOnHold());
				box.setShowPark(profile.isParkExtensionButtonEnabled() && topCall.getCallStatus() != CallStatus.PENDING);
				box.setShowRecord(profile.isRecordExtensionButtonEnabled() && topCall.getCallStatus()!=CallStatus.RINGING && topCall.getCallStatus()!=CallStatus.PENDING);
				box.setShowHangup(profile.isHangupExtensionButtonEnabled());
				box.setShowMute((topCall.isInConference() || topCall.isSpy()) && profile.isMuteExtensionButtonEnabled());
				box.setRecordOn(topCall.isRecording());
				box.setMutedOn(topCall.isMuted());
			} else {
				box.setShowHold(false);
				box.setShowPark(false);
				box.setShowRecord(false);
				box.setShowHangup(false);
				box.setShowMute(false);
				box.setRecordOn(false);
				box.setMutedOn(false);
			}
			box.setRedraw(true);
		}
		// One layout after all boxes, since showing or hiding buttons can change box sizes.
		layout();
	}
	
	
	/**
	 * Updates the extension status colors in the extension boxes
	 */
	public void updateExtensionStatusColors() {
		// Sets colours from the extension's own status, not from its top call. A number the
		// profile does not know keeps its colour.
		for (Enumeration<String> e = boxes.keys(); e.hasMoreElements();) {
			String extensionNumber = e.nextElement();
			final SingleCallExtensionBox box = boxes.get(extensionNumber);
			
			Extension extension  = null;
			if ((extension = profile.getLocalExtension(extensionNumber)) != null) {
				switch (extension.getExtensionStatus()) {
				case UNREGISTERD:
					box.setBackgroundColor(profile.getUnregisteredColor()); 
					break;
				case REGISTERD:
					box.setBackgroundColor(profile.getRegisteredColor());
					break;
				case RINGING:
					box.setBackgroundColor(profile.getRingingColor());
					break;
				case CALLPENDING:
					box.setBackgroundColor(profile.getPendingColor());
					break;
				case LOCAL_LINKED:
					box.setBackgroundColor(profile.getLocalLinkedColor());
					break;
				case OUTSIDE_LINKED:
					box.setBackgroundColor(profile.getOutsideLinkedColor());
					break;
				case QUEUE_LINKED:
					box.setBackgroundColor(profile.getQueueLinkedColor());
				}
			}	
		}
	}
	
	
	/**
	 * A Timer class needed to update the timer within the extension box.
	 * 
	 * 
	 */
	public class SingleCallExtensionBoxTimer {
		/**
		 * Each clock owns its own Timer thread, which runs until stopTimer cancels it.
		 */
		private Timer timer = null;
		private SingleCallExtensionBox box = null;
		/**
		 * Elapsed seconds. The Timer thread increments it, and the UI thread reads it to display.
		 */
		private long secs = 0;
		/**
		 * Set by stopTimer so that a tick already running, or queued on the UI thread, does not
		 * write after the clock is stopped.
		 */
		private boolean killed = false;

		private class UpdateTask extends TimerTask {

			public UpdateTask() {
				super();
			}

			public void run() {
				// Counts up on the Timer thread, then blocks in syncExec until the UI thread has
				// drawn the new value.
				secs++;
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (!box.isDisposed() && !killed)
							box.setTalkTime(parseTime(secs));
					}
				});
			}
		}

		/**
		 * SingleCallExtensionBoxTimer constructor 
		 * 
		 * @param box
		 * @param eventTime
		 */
		public SingleCallExtensionBoxTimer(final SingleCallExtensionBox box,
				long eventTime) {
			super();
			this.box = box;
			
			// Whole seconds between the event time and now, truncated and then made positive. A
			// call linked 95 500 ms ago starts at 95.
			secs = Math.abs((eventTime - new Date().getTime()) / 1000L);
			
			// Shows the start value at once. When the caller is the UI thread, as from
			// updateTopCall, SWT runs the runnable directly.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if (!box.isDisposed())
						box.setTalkTime(parseTime(secs));
				}
			});
			timer = new Timer();
			// The first tick runs one second after the start value is shown, and every 1000 ms
			// after that. Each tick adds one before it displays.
			timer.schedule(new UpdateTask(), 1000, 1000);
		}

		/**
		 * Stops the timer
		 */
		public void stopTimer() {
			// killed is set before cancel, so a tick already running skips its display update.
			killed = true;
			timer.cancel();
		}

		/**
		 * Converts the seconds to hours:minutes:seconds format
		 * 
		 * @param seconds
		 * @return
		 */
		public String parseTime(long seconds) {
			// Splits seconds into hours, minutes and seconds and pads each below 10 with a zero.
			// 3725 gives 1 h, 2 min and 5 s, so "01:02:05". 100 or more hours show in full, such
			// as "100:00:00".
			long time = seconds;
			
			long dhrs = time / 3600;
			time = time - (dhrs * 3600);
			long dmins = time / 60;
			time = time - (dmins * 60);
			long dsecs = time;
			String shrs = Long.toString(dhrs);
			if (dhrs < 10)
				shrs = "0" + shrs; //$NON-NLS-1$
			String smins = Long.toString(dmins);
			if (dmins < 10)
				smins = "0" + smins; //$NON-NLS-1$
			String ssecs = Long.toString(dsecs);
			if (dsecs < 10)
				ssecs = "0" + ssecs; //$NON-NLS-1$

			return shrs + ':' + smins + ':' + ssecs;
		}

	}

}
