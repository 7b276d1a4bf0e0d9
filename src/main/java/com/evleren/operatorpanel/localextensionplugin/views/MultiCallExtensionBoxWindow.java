/*
 * Shows one bordered box per local extension, each listing that extension's calls with a talk-time
 * counter that ticks every second. addExtensionBox builds a box, fills it through the update
 * methods and addCall, and wires button, context-menu, drop and drag handlers that turn user
 * gestures into Profile actions. Two tables share the extension number as key: boxes maps it to
 * the box, and timers maps it to a table of call timers keyed by call id, so renames and removals
 * must touch both. Each timer ticks on its own java.util.Timer thread and writes to its box
 * through Display.syncExec, so clean, removeExtensionBox, removeCall and the dispose listener stop
 * timers before or as their boxes go away.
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
import com.evleren.operatorpanel.connectioncoreplugin.model.Extension;
import com.evleren.operatorpanel.connectioncoreplugin.model.HeldCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.MeetMeRoom;
import com.evleren.operatorpanel.connectioncoreplugin.model.ParkedCall;
import com.evleren.operatorpanel.connectioncoreplugin.model.Profile;
import com.evleren.operatorpanel.connectioncoreplugin.model.Queue;
import com.evleren.operatorpanel.connectioncoreplugin.model.UserAvailabilityStatus;
import com.evleren.operatorpanel.connectioncoreplugin.model.Utilities;
import com.evleren.operatorpanel.localextensionplugin.Activator;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MultiCallExtensionBoxWindow extends Composite{

	/**
	 * Supplies the button visibility flags, status colours and extension URLs for every box in
	 * this window.
	 */
	private Profile profile = null;
	/**
	 * Extension number to its box; a number has at most one box, and every update method is a
	 * no-op for numbers not in here.
	 */
	private Hashtable<String, MultiCallExtensionBox> boxes = null;
	/**
	 * Extension number to a table of call id to running timer; the inner table is created in
	 * addExtensionBox before any call is added.
	 */
	private Hashtable<String, Hashtable<String, MultiCallExtensionBoxTimer>> timers = null;
	
	public MultiCallExtensionBoxWindow(Composite parent, int style, final Profile profile) {
		super(parent, style);
		this.profile = profile;
		boxes = new Hashtable<String, MultiCallExtensionBox>();
		timers = new Hashtable<String, Hashtable<String,MultiCallExtensionBoxTimer>>();
		this.setLayout(new GridLayout());
		
		// java.util.Timer threads keep running until cancelled, so every timer is stopped when the
		// window is disposed.
		addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent event) {
				Enumeration<Hashtable<String, MultiCallExtensionBoxTimer>> e = timers.elements();
				while(e.hasMoreElements()){
					Enumeration<MultiCallExtensionBoxTimer> e2 = e.nextElement().elements();
					while(e2.hasMoreElements()){
						e2.nextElement().stopTimer();
					}
				}
			}
			
		});
	}
	
	/**
	 * Stops every call timer before disposing the boxes, then starts both tables afresh, so a
	 * later addExtensionBox begins from an empty window.
	 */
	public void clean(){
		Enumeration<Hashtable<String, MultiCallExtensionBoxTimer>> e = timers.elements();
		while(e.hasMoreElements()){
			Enumeration<MultiCallExtensionBoxTimer> e2 = e.nextElement().elements();
			while(e2.hasMoreElements()){
				e2.nextElement().stopTimer();
			}
		}
		
		Enumeration<MultiCallExtensionBox> e1 = boxes.elements();
		while(e1.hasMoreElements()){
			e1.nextElement().dispose();
		}
		
		boxes = new Hashtable<String, MultiCallExtensionBox>();
		timers = new Hashtable<String, Hashtable<String,MultiCallExtensionBoxTimer>>();
	}
	
	public void addExtensionBox(final Extension extension){
		// A second call for a number that already has a box does nothing, so duplicate adds are
		// ignored.
		if(!boxes.containsKey(extension.getExtension())){
			GridData boxData = new GridData();
			boxData.grabExcessHorizontalSpace = true;
			boxData.horizontalAlignment = GridData.FILL;
			MultiCallExtensionBox box = new MultiCallExtensionBox(this, SWT.BORDER);
			box.setLayoutData(boxData);
			
			// The box must be in the table before the update calls below, because each of them
			// finds the box by looking it up here.
			boxes.put(extension.getExtension(), box);
			
			// Painting stays off while the box is filled so it appears once, fully built, when
			// redraw is turned on again after layout.
			box.setRedraw(false);
			
			updateStatus(extension);
			updateDoNotDisturbStatus(extension);
			updateSelectedStatus(extension);
			// False is passed because redraw is already off here; true would turn it back on
			// halfway through filling the box.
			updateAvailabilityStatus(extension, false);
			updateHeader(extension);
			updateAgentStatus(extension);
			updateCellPhone(extension);
			
			box.setShowCellPhone(profile.isCellPhoneExtensionButtonEnabled());
			box.setShowVoiceMail(profile.isVoiceMailExtensionButtonEnabled());
			box.setShowAgent(profile.isAgentExtensionButtonEnabled());
			box.setShowDoNotDisturb(profile.isDoNotDisturbExtensionButtonEnabled());
			box.setShowHold(profile.isHoldExtensionButtonEnabled());
			box.setShowPark(profile.isParkExtensionButtonEnabled());
			box.setShowRecord(profile.isRecordExtensionButtonEnabled());
			box.setShowHangup(profile.isHangupExtensionButtonEnabled());
			box.setShowMute(profile.isMuteExtensionButtonEnabled());
			
			// The timer table must exist before addCall runs, since addCall only starts a timer
			// when it finds this table.
			if(!timers.containsKey(extension.getExtension())){
				timers.put(extension.getExtension(), new Hashtable<String, MultiCallExtensionBoxTimer>());
			}
			
			Enumeration<Call> e = extension.getCallStack().elements();
			while(e.hasMoreElements()){
				addCall(e.nextElement());
			}
			
			// Each button maps to a Profile action for this extension; call buttons find the call
			// through getLinkedCall and skip the action when the id matches no call.
			box.addButtonClickedListener(new MultiCallExtensionBox.ButtonClickedListener(){
				@Override
				public void selectedButtonClicked(MultiCallExtensionBox.ButtonClickedEvent event) {
					extension.getProfile().setSelectedOriginatingExtension(extension);
				}

				@Override
				public void agentButtonClicked(MultiCallExtensionBox.ButtonClickedEvent event) {
					LocalExtensionView.openMemberMenu(extension);
				}

				@Override
				public void doNotDisturbButtonClicked(MultiCallExtensionBox.ButtonClickedEvent event) {
					extension.getProfile().toggleDoNotDisturbAction(extension.getExtension());
				}

				@Override
				public void holdButtonClicked(MultiCallExtensionBox.CallButtonClickedEvent event) {
					Call selectedCall = extension.getLinkedCall(event.callId);
					
					// Hold and park need an originating extension chosen in the profile; without
					// one, or without a matching call, the click has no effect.
					if(extension.getProfile().getSelectedOriginatingExtension() != null && selectedCall != null ){
						extension.getProfile().transferAction(selectedCall.getLinkedChannelId(), "extension", extension.getExtension(), "hold", extension.getProfile().getSelectedOriginatingExtension().getExtension(), false);
					}
				}

				@Override
				public void parkButtonClicked(MultiCallExtensionBox.CallButtonClickedEvent event) {
					Call selectedCall = extension.getLinkedCall(event.callId);
					
					if(extension.getProfile().getSelectedOriginatingExtension() != null && selectedCall != null){
						extension.getProfile().transferAction(selectedCall.getLinkedChannelId(), "extension", extension.getExtension(), "park", extension.getProfile().getSelectedOriginatingExtension().getExtension(), false);
					}
				}

				@Override
				public void recordButtonClicked(MultiCallExtensionBox.CallButtonClickedEvent event) {
					Call selectedCall = extension.getLinkedCall(event.callId);
					
					// Record toggles: a call that is recording gets a stop request, any other gets
					// a start request, both keyed by the raw call id.
					if(selectedCall != null){
						if(selectedCall.isRecording()){
							extension.getProfile().stopMonitorCallAction(event.callId, extension.getExtension());
						} else {
							extension.getProfile().monitorCallAction(event.callId, extension.getExtension());
						}
					}
				}

				@Override
				public void hangupButtonClicked(MultiCallExtensionBox.CallButtonClickedEvent event) {
					extension.getProfile().hangupCallAction(event.callId);
				}

				@Override
				public void muteButtonClicked(MultiCallExtensionBox.CallButtonClickedEvent event) {
					
					Call selectedCall = extension.getLinkedCall(event.callId);
					
					if(selectedCall != null){
						// Spy calls open the spy mode menu instead of toggling mute; other calls
						// toggle by their current muted state, using the user and room numbers.
						if(selectedCall.isSpy()){
							LocalExtensionView.openSpyModeMenu(selectedCall);
						} else if(selectedCall.isMuted()){
							extension.getProfile().unmuteCallAction(extension.getExtension(), selectedCall.getUserNumber(), selectedCall.getRoomNumber());
						} else {
							extension.getProfile().muteCallAction(extension.getExtension(), selectedCall.getUserNumber(), selectedCall.getRoomNumber());
						}
					}
				}

				@Override
				public void cellPhoneButtonClicked(MultiCallExtensionBox.ButtonClickedEvent event) {
					// Cell phone and voicemail originate from the selected originating extension
					// to this one, and do nothing when none is selected.
					Extension selectedOriginatingExtension = extension.getProfile().getSelectedOriginatingExtension();
					if(selectedOriginatingExtension != null){
						extension.getProfile().originateToCellphoneAction(selectedOriginatingExtension.getExtension(), extension.getExtension());
					}
				}

				@Override
				public void voiceMailButtonClicked(MultiCallExtensionBox.ButtonClickedEvent event) {
					Extension selectedOriginatingExtension = extension.getProfile().getSelectedOriginatingExtension();
					if(selectedOriginatingExtension != null){
						extension.getProfile().originateToVoicemailAction(selectedOriginatingExtension.getExtension(), extension.getExtension());
					}
				}

			});
			
			box.addMouseListener(new MouseAdapter(){
				public void mouseDown(MouseEvent event){
					// Only mouse button 3 opens the context menu. A new shell and menu are built
					// on every click and disposed when the menu closes.
					if(event.button == 3){
						Shell s = new Shell(Display.getDefault());
						Menu m = new Menu(s, SWT.POP_UP);
						
						MenuItem availability = new MenuItem(m, SWT.CASCADE);
						availability.setText(Messages.LocalExtensionSingleCallBox_availability_label);
						
						Menu subMenu = new Menu(m);
						availability.setMenu(subMenu);
						
						MenuItem note = new MenuItem(m, SWT.PUSH);
						note.setText(Messages.LocalExtensionSingleCallBox_note_label);
						
						// The statuses are copied and sorted so the submenu follows their natural
						// ordering rather than the map's order.
						Vector<UserAvailabilityStatus> statuses = new Vector<UserAvailabilityStatus>(extension.getProfile().getUserAvailabilityStatuss().values());
						Collections.sort(statuses);
						Enumeration<UserAvailabilityStatus> e = statuses.elements();
						
						while(e.hasMoreElements()){
							final UserAvailabilityStatus status = e.nextElement();
							
							MenuItem statusItem = new MenuItem(subMenu, SWT.PUSH);
							
							// Status types other than these three get an item with no image.
							switch (status.getType()) {
							case AVAILABLE:
								statusItem.setImage(ImageBank.getImage("userAvailable"));
								break;
							case UNAVAILABLE:
								statusItem.setImage(ImageBank.getImage("userUnavailable"));
								break;
							case OUT:
								statusItem.setImage(ImageBank.getImage("userAway"));
								break;
							}
							
							// Only the status named "Available" is shown with the localized label;
							// the selection handler still sends the raw name, so the label never
							// reaches the profile.
							final String statusName = status.getName().equals("Available") ? Messages.LocalExtensionSingleCallBox_available : status.getName();
														
							statusItem.setText(statusName);
							
							statusItem.addListener(SWT.Selection, new Listener(){
								public void handleEvent(Event e) {
									extension.getProfile().setExtensionUserAvailabilityStatusAction(extension.getExtension(), status.getName());
								}
							});
						}
						
						note.addListener(SWT.Selection, new Listener(){
							public void handleEvent(Event e) {
								new StatusNoteWindow(extension.getProfile(), extension, false).open();
							}
						});
						
						// The URL submenu appears only when the profile has at least one extension
						// URL.
						if(!profile.getExtesnionUrls().isEmpty()){
							MenuItem extensionUrls = new MenuItem(m, SWT.CASCADE);
							extensionUrls.setText(Messages.LocalExtensionSingleCallBox_extension_urls_lable);
							
							Menu urlSubMenu = new Menu(m);
							extensionUrls.setMenu(urlSubMenu);
							
							for (Map.Entry<String, String> extensionUrl : profile.getExtesnionUrls().entrySet()){
								
								// Every "%EXTENSION%" in the template is replaced by this
								// extension's number, e.g. "calls?ext=%EXTENSION%" for extension
								// 204 becomes "calls?ext=204"; the entry key is both menu text and
								// browser label.
								final String url = extensionUrl.getValue().replace("%EXTENSION%", extension.getExtension());
								final String label = extensionUrl.getKey();
								
								MenuItem urlItem = new MenuItem(urlSubMenu, SWT.PUSH);
								urlItem.setText(extensionUrl.getKey());
								urlItem.addListener(SWT.Selection, new Listener(){
									public void handleEvent(Event e) {
										BrowserView.getInstance().setURL(label, url);
									}
								});
							}
						}
						
						// Disposal is registered before the menu is shown so the throwaway shell
						// and menu are freed once the menu closes.
						LocalExtensionView.disposeWhenHidden(s, m);
						m.setVisible(true);
					}
				}
			});
			
			// Each handler checks the drag data type and the object's class together, marks the
			// drop as a move, and acts only when the source belongs to a profile with the same
			// name; data matching no branch gets DROP_NONE.
			box.addDropListener(new MultiCallExtensionBox.DropListener(){
				@Override
				public void dropOnExtension(MultiCallExtensionBox.DropEvent event) {
					if(CallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Call){
						event.detail = DND.DROP_MOVE;
						Call call = (Call)event.data;
						// A call dropped back onto its own extension is accepted but ignored; the
						// check compares Extension references, not numbers.
						if(call.getExtension().getProfile().getName().equals(extension.getProfile().getName()) && extension != call.getExtension()){
							// transferAction takes the source id, source kind and source number,
							// then the target kind and target number; here a linked channel moves
							// from one extension to this one.
							extension.getProfile().transferAction(call.getLinkedChannelId(), "extension", call.getExtension().getExtension(), "extension", extension.getExtension(), false);
						}
					} else if(QueueCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Queue.QueueChannel){
						event.detail = DND.DROP_MOVE;
						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if(queueCall.queue.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(queueCall.id, "queue", queueCall.queue.getName(), "extension", extension.getExtension(), false);
						}
					} else if(HeldCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof HeldCall){
						event.detail = DND.DROP_MOVE;
						HeldCall heldCall = (HeldCall)event.data;
						if(heldCall.getProfile().getName().equals(extension.getProfile().getName())){
							// Held calls are sourced by their own id with kind "hold" and an empty
							// source number.
							extension.getProfile().transferAction(heldCall.getId(), "hold", "", "extension", extension.getExtension(), false);
						}
					} else if(ParkedCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof ParkedCall){
						event.detail = DND.DROP_MOVE;
						ParkedCall parkedCall = (ParkedCall) event.data;
						if(parkedCall.getProfile().getName().equals(extension.getProfile().getName())){
							// Parked calls are fetched by lot number through unparkCallAction
							// rather than transferAction; only this branch warns on a profile
							// mismatch, the others ignore it silently.
							extension.getProfile().unparkCallAction(extension.getExtension(), parkedCall.getLotNumber());
						} else {
							MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionSingleCallBox_cannot_transfer_calls_across_profiles_body);			
						}
					} else if(MeetMeUserCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof MeetMeRoom.MeetMeUser){
						event.detail = DND.DROP_MOVE;
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if(user.room.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(user.channelId, "meetMeRoom", user.room.getNumber(), "extension", extension.getExtension(), false);
						}
					} else if(VoiceMailTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Profile.VoiceMailItem){
						event.detail = DND.DROP_MOVE;
						Profile.VoiceMailItem voiceMail = (Profile.VoiceMailItem) event.data;
						if(voiceMail.profile.getName().equals(extension.getProfile().getName())){
							// The folder enum is mapped to a lowercase folder id; a folder outside
							// these five leaves the id null.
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
							// Dropping a voicemail on the extension asks the profile to let this
							// extension listen to the message.
							extension.getProfile().listenToVoiceMailAction(extension.getExtension(), voiceMail.extension, folderId, voiceMail.id);
						}
					} else {				
						event.detail = DND.DROP_NONE;
					}
				}

				@Override
				public void dropOnCellPhone(MultiCallExtensionBox.DropEvent event) {
					// Same pattern as the extension drop with target kind "cellphone"; there is no
					// self-drop check and no parked or voicemail branch, so those drops get
					// DROP_NONE.
					if(CallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Call){
						event.detail = DND.DROP_MOVE;
						Call call = (Call)event.data;
						if(call.getExtension().getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(call.getLinkedChannelId(), "extension", call.getExtension().getExtension(), "cellphone", extension.getExtension(), false);
						}
					} else if(HeldCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof HeldCall){
						event.detail = DND.DROP_MOVE;
						HeldCall heldCall = (HeldCall)event.data;
						if(heldCall.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(heldCall.getId(), "hold", "", "cellphone", extension.getExtension(), false);
						}
					} else if(QueueCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Queue.QueueChannel){
						event.detail = DND.DROP_MOVE;
						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if(queueCall.queue.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(queueCall.id, "queue", queueCall.queue.getName(), "cellphone", extension.getExtension(), false);
						}
					} else if(MeetMeUserCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof MeetMeRoom.MeetMeUser){
						event.detail = DND.DROP_MOVE;
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if(user.room.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(user.channelId, "meetMeRoom", user.room.getNumber(), "cellphone", extension.getExtension(), false);
						}
					} else {
						event.detail = DND.DROP_NONE;
					}
				}

				@Override
				public void dropOnVoiceMail(MultiCallExtensionBox.DropEvent event) {
					// Target kind "voicemail"; here a profile mismatch warns for calls, held calls
					// and queue calls, while a meet-me user from another profile is ignored
					// silently.
					if(CallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Call){
						event.detail = DND.DROP_MOVE;
						Call call = (Call)event.data;
						if(call.getExtension().getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(call.getLinkedChannelId(), "extension", call.getExtension().getExtension(), "voicemail", extension.getExtension(), false);
						} else {
							MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionSingleCallBox_cannot_transfer_calls_across_profiles_body);			
						}
					} else if(HeldCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof HeldCall){
						event.detail = DND.DROP_MOVE;
						HeldCall heldCall = (HeldCall)event.data;
						if(heldCall.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(heldCall.getId(), "hold", "", "voicemail", extension.getExtension(), false);
						} else {
							MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionSingleCallBox_cannot_transfer_calls_across_profiles_body);			
						}
					} else if(QueueCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Queue.QueueChannel){
						event.detail = DND.DROP_MOVE;
						Queue.QueueChannel queueCall = (Queue.QueueChannel) event.data;
						if(queueCall.queue.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(queueCall.id, "queue", queueCall.queue.getName(), "voicemail", extension.getExtension(), false);
						} else {
							MessageDialog.openWarning(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
									Messages.LocalExtensionSingleCallBox_could_not_perform_action_title,
									Messages.LocalExtensionSingleCallBox_cannot_transfer_calls_across_profiles_body);			
						}
					} else if(MeetMeUserCallTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof MeetMeRoom.MeetMeUser){
						event.detail = DND.DROP_MOVE;
						MeetMeRoom.MeetMeUser user = (MeetMeRoom.MeetMeUser) event.data;
						if(user.room.getProfile().getName().equals(extension.getProfile().getName())){
							extension.getProfile().transferAction(user.channelId, "meetMeRoom", user.room.getNumber(), "voicemail", extension.getExtension(), false);
						}
					} else if(VoiceMailTransfer.getInstance().isSupportedType(event.currentDataType) && event.data instanceof Profile.VoiceMailItem){
						event.detail = DND.DROP_MOVE;
						Profile.VoiceMailItem voiceMail = (Profile.VoiceMailItem) event.data;
						if(voiceMail.profile.getName().equals(extension.getProfile().getName())){
							// A voicemail is forwarded only when it comes from another extension's
							// mailbox; dropping one on its own extension is accepted and ignored.
							if(!voiceMail.extension.equals(extension.getExtension())){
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
								extension.getProfile().forwardVoiceMailAction(voiceMail.extension, extension.getExtension(), folderId, voiceMail.id);
							}
						}
					} else {
						event.detail = DND.DROP_NONE;
					}
				}
			});
			
			// A null call id means the whole box is being dragged, so the extension itself is the
			// payload; an id matching no linked call leaves event.data untouched.
			box.setDragListener(new MultiCallExtensionBox.DragListener(){
				@Override
				public void setData(MultiCallExtensionBox.DragEvent event) {
					Call call = null;
					if(event.callId == null){
						event.data = extension;
					} else if((call = extension.getLinkedCall(event.callId)) != null){
						event.data = call;
					} 
				}
			});
			
			// layout runs before redraw is restored so the new box is placed before its first
			// paint.
			layout();
			box.setRedraw(true);
		}
	}
	
	/**
	 * Timers are stopped and their table dropped before the box is disposed and the window laid
	 * out again; an unknown number does nothing.
	 */
	public void removeExtensionBox(String extension){
		MultiCallExtensionBox box = null;
		
		if((box = boxes.get(extension)) != null){
			Hashtable<String, MultiCallExtensionBoxTimer> timerList = null;
			if((timerList = timers.get(extension)) != null){
				Enumeration<MultiCallExtensionBoxTimer> e = timerList.elements();
				while(e.hasMoreElements()){
					e.nextElement().stopTimer();
				}
				timers.remove(extension);
			}
			
			box.dispose();
			layout();
			boxes.remove(extension);
		}
	}
	
	/**
	 * Moves both the box and its timer table to the new key; the two lookups are separate, so
	 * either can be moved without the other.
	 */
	public void renameExtension(String oldName, String newName){
		MultiCallExtensionBox box = null;
		
		if((box = boxes.get(oldName)) != null){
			boxes.put(newName, box);
			boxes.remove(oldName);
		}
	
		Hashtable<String, MultiCallExtensionBoxTimer> timerList = null;
		
		if((timerList = timers.get(oldName)) != null){
			timers.put(newName, timerList);
			timers.remove(oldName);
		}
	}
	
	/**
	 * The box is found by the call's extension number; a call whose extension has no box is
	 * ignored and gets no timer.
	 */
	public void addCall(Call call){
		MultiCallExtensionBox box = null;
		
		
		
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			Color callStatusColor = null;
			
			// Statuses with no case leave the colour null.
			switch (call.getCallStatus()) {
			case LOCAL_LINKED: 
				callStatusColor = profile.getLocalLinkedColor();
				break;
			case OUTSIDE_LINKED: 
				callStatusColor = profile.getOutsideLinkedColor();
				break;
			case QUEUE_LINKED: 
				callStatusColor = profile.getQueueLinkedColor();
				break;
			case RINGING: 
				callStatusColor = profile.getRingingColor();
				break;
			case PENDING: 
				callStatusColor = profile.getPendingColor();
				break;
			default: 
			}
						
			// The seventh argument is false for pending calls and otherwise the inverse of
			// isOnHold; the eighth is true unless pending; the ninth is true only when neither
			// ringing nor pending; the last is true for conference or spy calls. A ringing call
			// not on hold gives true, true, false; the "00:00:00" text is replaced at once by the
			// timer constructor.
			box.addCall(call.getId(), 
						callStatusColor, 
						Utilities.formatCallerId(call.getTalkingToName(), call.getTalkingToNumber()), 
						"00:00:00",
						call.isRecording(),
						call.isMuted(),
						call.getCallStatus() != Call.CallStatus.PENDING ? !call.isOnHold() : false,
						call.getCallStatus() != Call.CallStatus.PENDING,
						call.getCallStatus() != Call.CallStatus.RINGING ? call.getCallStatus() != Call.CallStatus.PENDING : false,
						true,
						call.isInConference() || call.isSpy());
			
			Hashtable<String, MultiCallExtensionBoxTimer> timerList = null;
			
			if((timerList = timers.get(call.getExtension().getExtension())) != null){
				// The timer starts from the call's linked time, so an existing call added to a new
				// box shows its real elapsed time.
				timerList.put(call.getId(), new MultiCallExtensionBoxTimer(call.getId(), box, call.getLinkedTime()));
			}
						
		}
	}
	
	public void removeCall(Call call){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			Hashtable<String, MultiCallExtensionBoxTimer> timerList = null;
			
			if((timerList = timers.get(call.getExtension().getExtension())) != null){
				MultiCallExtensionBoxTimer timer = null;
				
				// The timer is stopped before the row is removed so no later tick writes to a row
				// that no longer exists.
				if((timer = timerList.get(call.getId())) != null){
					timer.stopTimer();					
					timerList.remove(call.getId());
				}
			}
			
			box.removeCall(call.getId());
		}
	}
	
	public void updateCallId(String extension, String oldId, String newId){
		MultiCallExtensionBox box = null;
		Hashtable<String, MultiCallExtensionBoxTimer> timerList = null;
		
		// Acts only when both the box and its timer table exist.
		if((box = boxes.get(extension)) != null && (timerList = timers.get(extension)) != null){
			MultiCallExtensionBoxTimer timer = null;
			
			// The timer is re-keyed and told its new id, so later ticks update the renamed row
			// instead of the old id.
			if((timer = timerList.get(oldId)) != null){
				timerList.put(newId, timer);
				timerList.remove(oldId);
				timer.setId(newId);
			}
			
			box.updateCallId(oldId, newId);
		}
	}
	
	/**
	 * With lockOnRedraw true the method suspends and restores painting itself; callers that
	 * already turned redraw off pass false.
	 */
	public void updateAvailabilityStatus(Extension extension, boolean lockOnRedraw){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			if(lockOnRedraw){
				box.setRedraw(false);
			}
			
			// The note marker shows when the note text is non-empty or a return time is set.
			box.setNoteSet(!extension.getNote().equals("") || extension.getReturnTime() != 0);
			
			if(extension.isRegisterd()){
				String statusName = extension.getUserAvailabilityStatus().getName();
				// The label is wrapped in brackets, e.g. a status named "Lunch" shows "[Lunch]".
				box.setStatus("[" + (statusName.equals("Available") ? Messages.LocalExtensionSingleCallBox_available : statusName) + "]");
				switch (extension.getUserAvailabilityStatus().getType()) {
				case AVAILABLE:
					box.setStatusType(MultiCallExtensionBox.Status.AVAILABLE);
					break;
				case UNAVAILABLE:
					box.setStatusType(MultiCallExtensionBox.Status.UNAVAILABLE);
					break;
				case OUT:
					box.setStatusType(MultiCallExtensionBox.Status.OUT);
					break;
				}
			} else {
				// An unregistered extension always shows the logged-off label, whatever its
				// availability status.
				box.setStatus("[" + Messages.LocalExtensionMultiCallBox_logged_off_status + "]");
				box.setStatusType(MultiCallExtensionBox.Status.LOGGED_OFF);
			}
			
			if(lockOnRedraw){
				box.setRedraw(true);
			}
		}
	}
	
	public void updateStatus(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			Call topCall = null;
			// The background follows the first call in the stack; a status with no case leaves the
			// colour as it was.
			if(!extension.getCallStack().isEmpty() && (topCall = extension.getCallStack().firstElement()) != null){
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
				default: 
				}			
			} else {
				if(extension.getExtensionStatus() == Extension.ExtensionStatus.RINGING){
					box.setBackgroundColor(profile.getRingingColor());
				} else if(extension.getExtensionStatus() == Extension.ExtensionStatus.UNREGISTERD){
					box.setBackgroundColor(profile.getUnregisteredColor());
				} else {
					box.setBackgroundColor(profile.getRegisteredColor());
				}
			}
		}
	}
	
	public void updateDoNotDisturbStatus(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			box.setDoNotDisturb(extension.isDoNotDisturb());
			// Both setters receive the same value.
			box.setDoNotDisturbOn(extension.isDoNotDisturb());
		}
	}
	
	public void updateSelectedStatus(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			// Compares Extension references, so only the exact selected object is marked.
			box.setSelected(extension.getProfile().getSelectedOriginatingExtension() == extension);
		}
	}
	
	public void updateHeader(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			// For name "Reception" and extension "204" the header reads "Reception<204>".
			box.setExtensionHeader(extension.getName() + "<" + extension.getExtension() + ">");
		}
	}
	
	public void updateAgentStatus(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			box.setAgentOn(extension.isAgentLoggedIn());
		}
	}
	
	public void updateCellPhone(Extension extension){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(extension.getExtension())) != null){
			box.setCellPhoneToolTipValue(extension.getCellPhone());
		}
	}
	
	public void updateCallRecordStatus(Call call){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			box.setCallRecordOn(call.getId(), call.isRecording());
		}
	}
	
	public void updateCallerId(Call call){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			box.setCallerId(call.getId(), Utilities.formatCallerId(call.getTalkingToName(), call.getTalkingToNumber()));
		}
	}
	
	public void updateCallMuteStatus(Call call){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			// A call shows muted when muted itself or when its spy mode is "mute".
			box.setCallMutedOn(call.getId(), call.isMuted() || call.getSpyMode().equals("mute"));
		}
	}
	
	public void updateCallHoldStatus(Call call){
		MultiCallExtensionBox box = null;
		if((box = boxes.get(call.getExtension().getExtension())) != null){
			// Uses the same rule as addCall: always false for pending calls, otherwise the inverse
			// of isOnHold.
			box.updateCallHold(call.getId(), call.getCallStatus() != Call.CallStatus.PENDING ? !call.isOnHold() : false);
		}
	}
	
	/**
	 * Reapplies the profile's button flags to every box, then lays out the window because showing
	 * or hiding buttons changes box sizes.
	 */
	public void updateEnabledButtons(){
		Enumeration<MultiCallExtensionBox> e = boxes.elements();
		while(e.hasMoreElements()){
			MultiCallExtensionBox box = e.nextElement();
			box.setRedraw(false);
			box.setShowCellPhone(profile.isCellPhoneExtensionButtonEnabled());
			box.setShowVoiceMail(profile.isVoiceMailExtensionButtonEnabled());
			box.setShowAgent(profile.isAgentExtensionButtonEnabled());
			box.setShowDoNotDisturb(profile.isDoNotDisturbExtensionButtonEnabled());
			box.setShowHold(profile.isHoldExtensionButtonEnabled());
			box.setShowPark(profile.isParkExtensionButtonEnabled());
			box.setShowRecord(profile.isRecordExtensionButtonEnabled());
			box.setShowHangup(profile.isHangupExtensionButtonEnabled());
			box.setShowMute(profile.isMuteExtensionButtonEnabled());
			box.setRedraw(true);
		}
		this.layout();
	}
	
	/**
	 * Recolours every box and call row from the profile's current colours; unlike updateStatus,
	 * the background follows the extension's own status, not its top call.
	 */
	public void updateExtensionStatusColors(){
		Enumeration<String> e = boxes.keys();
		while(e.hasMoreElements()){
			String extensionNumber = e.nextElement();
			MultiCallExtensionBox box = boxes.get(extensionNumber);
			Extension extension = null;
			
			// Boxes whose number no longer matches a local extension in the profile keep their
			// colours.
			if((extension = profile.getLocalExtension(extensionNumber)) != null){
				switch (extension.getExtensionStatus()) {
	    		case UNREGISTERD: box.setBackgroundColor(profile.getUnregisteredColor());
	    			break;
	    		case REGISTERD: box.setBackgroundColor(profile.getRegisteredColor());
	    			break;
	    		case RINGING: box.setBackgroundColor(profile.getRingingColor());
	    			break;
	    		case CALLPENDING: box.setBackgroundColor(profile.getPendingColor());
    				break;
	    		case LOCAL_LINKED: box.setBackgroundColor(profile.getLocalLinkedColor()); 
    				break;
	    		case OUTSIDE_LINKED: box.setBackgroundColor(profile.getOutsideLinkedColor()); 
    				break;
	    		case QUEUE_LINKED: box.setBackgroundColor(profile.getQueueLinkedColor()); 
    				break;
	    		}
			
				Enumeration<Call> e2 = extension.getCallStack().elements();
				while(e2.hasMoreElements()){
					Call call = e2.nextElement();
					switch (call.getCallStatus()) {
					case LOCAL_LINKED: box.setCallColor(call.getId(), profile.getLocalLinkedColor());
						break;
					case OUTSIDE_LINKED: box.setCallColor(call.getId(), profile.getOutsideLinkedColor());
						break;
					case QUEUE_LINKED: box.setCallColor(call.getId(), profile.getQueueLinkedColor());
						break;
					case RINGING: box.setCallColor(call.getId(), profile.getRingingColor());
						break;
					case PENDING: box.setCallColor(call.getId(), profile.getPendingColor());
						break;
		    		}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Counts one call's talk time in seconds on a background timer and writes it to the call's row
	 * in the box.
	 */
	public class MultiCallExtensionBoxTimer{
		private Timer timer = null;
		private MultiCallExtensionBox box = null;
		/**
		 * Incremented on the timer thread and read inside the UI runnable.
		 */
		private long secs = 0;
		/**
		 * Checked inside the UI runnable so a tick that was already queued when stopTimer ran does
		 * not write to the row.
		 */
		private boolean killed = false;
		private String id = null;
		
		/**
		 * The count is advanced off the UI thread; syncExec then blocks the timer thread until the
		 * UI thread has written the new text.
		 */
		private class UpdateTask extends TimerTask{
			@Override
			public void run() {
				++secs;
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run(){
						if(!box.isDisposed() && !killed){
							box.setCallTalkTime(id, parseTime(secs));
						}
					}
				});
				
			}
		}

		
		public MultiCallExtensionBoxTimer(final String id, final MultiCallExtensionBox box, long eventTime){	
			this.box = box;
			this.id = id;

			// The start value is the distance between eventTime and now in whole seconds, e.g. a
			// call linked 125,400 ms ago starts at 125 and shows "00:02:05"; because of abs, a
			// future eventTime also counts up from its distance.
			secs = Math.abs((eventTime - new Date().getTime())/1000);
			
			// syncExec makes the constructor wait until the start value is on screen; a box
			// already disposed is skipped.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run(){
					if(!box.isDisposed()){
						box.setCallTalkTime(id, parseTime(secs));
					}
				}
			});
			
			timer = new Timer();
			// The first tick comes one second after the start value is shown, then once per
			// second.
			timer.schedule(new UpdateTask(), 1000, 1000);
		}
		
		/**
		 * killed is set before cancelling, so a tick already running still skips its write; cancel
		 * stops all later ticks.
		 */
		public void stopTimer(){
			killed = true;
			timer.cancel();
		}
		
		/**
		 * Lets updateCallId point later ticks at the renamed row.
		 */
		public void setId(String id){
			this.id = id;
		}
		
		/**
		 * Splits seconds into hours, minutes and seconds and pads each below ten with a zero, e.g.
		 * 3725 gives "01:02:05"; hours are not capped, so 360000 gives "100:00:00".
		 */
		public String parseTime(long seconds){
			long time = seconds;
			long dhrs = time/3600;
			time -= (dhrs*3600);
			
			long dmins = time/60;
			time -= (dmins*60);
			
			long dsecs = time;
			
			String shrs = Long.toString(dhrs);
			if(dhrs < 10){
				shrs = "0" + shrs;
			}
			
			String smins = Long.toString(dmins);
			if(dmins < 10){
				smins = "0" + smins;
			}
			
			String ssecs = Long.toString(dsecs);
			if(dsecs < 10){
				ssecs = "0" + ssecs;
			}
			
			return shrs + ":" + smins + ":" + ssecs;
		}
	}
}
