package com.evleren.operatorpanel.connectioncoreplugin.draganddrop;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries a Java object between a drag source and a drop target of this program. The object is
 * kept here and only a marker byte goes through the native transfer; the drop reads the kept
 * object back.
 */
public abstract class ObjectTransfer extends ByteArrayTransfer {

	private static final byte[] MARKER = { 1 };

	private final String typeName;
	private final int typeId;
	private Object object;

	protected ObjectTransfer(String typeName)
	{
		this.typeName = typeName;
		typeId = registerType(typeName);
	}

	protected String[] getTypeNames()
	{
		return new String[] { typeName };
	}

	protected int[] getTypeIds()
	{
		return new int[] { typeId };
	}

	protected void javaToNative(Object object, TransferData transferData)
	{
		this.object = object;
		super.javaToNative(MARKER, transferData);
	}

	protected Object nativeToJava(TransferData transferData)
	{
		return isSupportedType(transferData) ? object : null;
	}
}
