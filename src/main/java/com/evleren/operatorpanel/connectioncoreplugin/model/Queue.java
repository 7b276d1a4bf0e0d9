package com.evleren.operatorpanel.connectioncoreplugin.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A call queue of a profile with its members. Queues sort by name.
 */
public class Queue implements Comparable<Queue> {

	/**
	 * A call waiting in a queue, as dragged from a queue view.
	 */
	public static class QueueChannel {
		public final Queue queue;
		public final String id;

		public QueueChannel(Queue queue, String id)
		{
			this.queue = queue;
			this.id = id;
		}
	}

	private final Profile profile;
	private final String name;
	final Map<String,QueueMember> members = new ConcurrentHashMap<String,QueueMember>();

	Queue(Profile profile, String name)
	{
		this.profile = profile;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Profile getProfile()
	{
		return profile;
	}

	/**
	 * The member at this location, e.g. "SIP/201", or null.
	 */
	public QueueMember getMember(String location)
	{
		return members.get(location);
	}

	public int compareTo(Queue other)
	{
		return name.compareTo(other.name);
	}
}
