package jrun.ejb.metadata;

import java.lang.reflect.Field;

import jrun.j2ee.metadata.DescriptionMetaData;

/**
 * Describes the metadata for objects created to represent
 * CMR fields. These are stored in a local field of an Entity
 * object bean.
 *
 */
public class CMRFieldMetaData extends DescriptionMetaData {
	
	/**
	 * Fully qualified type names that the cmr-field-type value is compared against.
	 */
	public static final String COLLECTION = "java.util.Collection";
	public static final String SET = "java.util.Set";

	private String cmrFieldName;
	private String cmrFieldType;

	/**
	 * Transient, so not serialized. These stay null until set after loading.
	 */
	private transient Field field;
	private transient EntityMetaData relatedBean;

	public CMRFieldMetaData() {
		addAcronym("CMR");
	}

	/**
	 * Returns the name of the cmr-field in this instance of
	 * a CMRFieldMetaData.
	 */
	public String getCMRFieldName() {
		return this.cmrFieldName;
	}

	/**
	 * Returns the type of the cmr-field as defined by the
	 * cmr-field-type element in the deplyment descriptor.
	 */
	public String getCMRFieldType() {
		return this.cmrFieldType;
	}

	/**
	 * Returns the field object for this CMRFieldMetaData.
	 */
	public Field getField() {
		return field;
	}

	/**
	 * Sets the name of this local interface's cmr-field.
	 */
	public void setCMRFieldName(String newCMRFieldName) {
		cmrFieldName = newCMRFieldName;
	}

	/**
	 * Sets the type of this local interface's cmr-field.
	 */
	public void setCMRFieldType(String newCMRFieldType) {
		cmrFieldType = newCMRFieldType;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public EntityMetaData getRelatedBean() {
		return relatedBean;
	}

	public void setRelatedBean(EntityMetaData relatedBean) {
		this.relatedBean = relatedBean;
	}

	public boolean isCollection() {
		// Uses exact, case-sensitive matching. "java.util.Set" is true, "Set" is false, and a null
		// type (a single-valued relation) is false.
		return COLLECTION.equals(cmrFieldType) || SET.equals(cmrFieldType);
	}
}
