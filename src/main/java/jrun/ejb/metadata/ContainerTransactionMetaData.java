/*
 * Holds one container-transaction entry: the method entries it covers and the trans-attribute
 * string they share. Methods go in through addMethod and come back from getMethods in the order
 * they were added. getTransactionType converts the stored string into a TransactionTypes code.
 */
package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.j2ee.metadata.DescriptionMetaData;
import jrun.transaction.TransactionTypes;

/**
 * This class is used to store information about the
 * container-transaction elements present in the ejb-jar
 * deployment descriptor.
 */
public class ContainerTransactionMetaData extends DescriptionMetaData {
	/**
	 * These six spellings are the only ones getTransactionType recognizes, compared without regard
	 * to case.
	 */
	public static final String NOT_SUPPORTED	= "NotSupported";
	public static final String SUPPORTS 		= "Supports";
	public static final String REQUIRED			= "Required";
	public static final String REQUIRES_NEW		= "RequiresNew";
	public static final String MANDATORY		= "Mandatory";
	public static final String NEVER			= "Never";

	private static final String[] transAttribute_values = {NOT_SUPPORTED, SUPPORTS, REQUIRED, REQUIRES_NEW, MANDATORY, NEVER};

	/**
	 * Duplicates are kept, and getMethods iterates this list directly.
	 */
	private List methodMetaData = new ArrayList();
	private String transAttribute;

	public void addMethod(MethodMetaData methodMetaData) {
		this.methodMetaData.add(methodMetaData);
	}

	public Iterator getMethods() {
		return this.methodMetaData.iterator();
	}

	// Maps the trans-attribute value to its transaction type code; -1 if unknown.
	public byte getTransactionType() {
		byte transactionType = -1;

		// setTransAttribute must have been called first, because a null attribute throws
		// NullPointerException here. Each comparison checks the whole string, so "requiresnew"
		// skips REQUIRED and yields TX_REQUIRES_NEW.
		if (this.transAttribute.equalsIgnoreCase(NOT_SUPPORTED)) {
			transactionType = TransactionTypes.TX_NOT_SUPPORTED;
		} else if (this.transAttribute.equalsIgnoreCase(SUPPORTS)) {
			transactionType = TransactionTypes.TX_SUPPORTS;
		} else if (this.transAttribute.equalsIgnoreCase(REQUIRED)) {
			transactionType = TransactionTypes.TX_REQUIRED;
		} else if (this.transAttribute.equalsIgnoreCase(REQUIRES_NEW)) {
			transactionType = TransactionTypes.TX_REQUIRES_NEW;
		} else if (this.transAttribute.equalsIgnoreCase(MANDATORY)) {
			transactionType = TransactionTypes.TX_MANDATORY;
		} else if (this.transAttribute.equalsIgnoreCase(NEVER)) {
			transactionType = TransactionTypes.TX_NEVER;
		}

		return transactionType;
	}

	public String getTransAttribute() {
		return transAttribute;
	}

	public void setTransAttribute(String transAttribute) {
		this.transAttribute = transAttribute;
	}
}
