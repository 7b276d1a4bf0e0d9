package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * A local extension of a profile with its calls, agent logins and queue memberships.
 */
public class Extension extends ModelObject {

	public enum ExtensionStatus { UNREGISTERD, REGISTERD, RINGING, CALLPENDING, LOCAL_LINKED, OUTSIDE_LINKED, QUEUE_LINKED }

	final Profile profile;
	String extension;
	String name;
	String cellPhone = "";
	ExtensionStatus extensionStatus = ExtensionStatus.UNREGISTERD;
	boolean doNotDisturb;
	UserAvailabilityStatus userAvailabilityStatus;
	String note = "";
	long returnTime;
	final Vector<String> agents = new Vector<String>();
	final Set<String> loggedInAgents = new HashSet<String>();
	final Set<String> dynamicQueues = new HashSet<String>();
	boolean setPenaltyOnAgentLogin;
	int agentLoginPenalty;
	/**
	 * Maps a queue name to the locations of this extension's members in that queue.
	 */
	final Hashtable<String,Vector<String>> members = new Hashtable<String,Vector<String>>();
	/**
	 * Element 0 is the top call: the newest one.
	 */
	final Vector<Call> callStack = new Vector<Call>();

	Extension(Profile profile, String extension, String name, UserAvailabilityStatus userAvailabilityStatus)
	{
		this.profile = profile;
		this.extension = extension;
		this.name = name;
		this.userAvailabilityStatus = userAvailabilityStatus;
	}

	public Profile getProfile()
	{
		return profile;
	}

	/**
	 * The extension's number.
	 */
	public String getExtension()
	{
		return extension;
	}

	public String getName()
	{
		return name;
	}

	public String getCellPhone()
	{
		return cellPhone;
	}

	public ExtensionStatus getExtensionStatus()
	{
		return extensionStatus;
	}

	public boolean isRegisterd()
	{
		return extensionStatus != ExtensionStatus.UNREGISTERD;
	}

	public boolean isDoNotDisturb()
	{
		return doNotDisturb;
	}

	public UserAvailabilityStatus getUserAvailabilityStatus()
	{
		return userAvailabilityStatus;
	}

	public String getNote()
	{
		return note;
	}

	/**
	 * The return time in milliseconds since the epoch, 0 when none is set.
	 */
	public long getReturnTime()
	{
		return returnTime;
	}

	public Vector<String> getAgents()
	{
		return agents;
	}

	public boolean isLoggedIntoAgent(String agent)
	{
		return loggedInAgents.contains(agent);
	}

	/**
	 * True while the extension is logged into an agent or dynamically into a queue.
	 */
	public boolean isAgentLoggedIn()
	{
		return !loggedInAgents.isEmpty() || !dynamicQueues.isEmpty();
	}

	public boolean isLoggedIntoQueueDynamicly(String queue)
	{
		return dynamicQueues.contains(queue);
	}

	public boolean isSetPenaltyOnAgentLogin()
	{
		return setPenaltyOnAgentLogin;
	}

	public int getAgentLoginPenalty()
	{
		return agentLoginPenalty;
	}

	public Hashtable<String,Vector<String>> getMembers()
	{
		return members;
	}

	public Vector<Call> getCallStack()
	{
		return callStack;
	}

	/**
	 * The call with this id, or null.
	 */
	public Call getLinkedCall(String id)
	{
		for (Call call : callStack)
			if (call.id.equals(id))
				return call;
		return null;
	}

	public void addExtensionModificationListener(IPropertyChangeListener listener)
	{
		addListener(listener);
	}

	public void removeExtensionModificationListener(IPropertyChangeListener listener)
	{
		removeListener(listener);
	}
}
