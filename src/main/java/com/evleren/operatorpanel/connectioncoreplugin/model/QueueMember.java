package com.evleren.operatorpanel.connectioncoreplugin.model;

/**
 * A member of a queue, at a location such as "SIP/201", belonging to a local extension.
 */
public class QueueMember {

	private final Queue queue;
	private final String location;
	private final String extension;
	int penalty;
	boolean paused;

	QueueMember(Queue queue, String location, String extension)
	{
		this.queue = queue;
		this.location = location;
		this.extension = extension;
	}

	public Queue getQueue()
	{
		return queue;
	}

	public String getLocation()
	{
		return location;
	}

	/**
	 * The number of the extension this member belongs to.
	 */
	public String getExtension()
	{
		return extension;
	}

	public int getPenalty()
	{
		return penalty;
	}

	public boolean isPaused()
	{
		return paused;
	}
}
