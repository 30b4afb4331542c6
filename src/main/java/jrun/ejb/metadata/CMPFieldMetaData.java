package jrun.ejb.metadata;

import java.lang.reflect.Field;

import jrun.deployment.DeploymentException;
import jrun.j2ee.metadata.DescriptionMetaData;

import solberel.persistence.PersistentField;
import solberel.util.ClassUtil;
import solberel.util.RB;

/**
 * This class represents any CMP fields declared in the deployment
 * descriptor.
 */
public class CMPFieldMetaData extends DescriptionMetaData implements PersistentField {
	private String fieldName;

	/**
	 * The transient members are not serialized. After deserialization they are null until init or
	 * the setters fill them again.
	 */
	private transient String relatedName;
	private transient EntityMetaData relatedObject;
	private transient Field field;

	public CMPFieldMetaData() {
		addAcronym("CMP");
	}

	/**
	 * Gets the Field that the field-name attribute corresponds to in
	 * the ejb-class.
	 */

	public Field getField() {
		return field;
	}

	/**
	 * Gets the name of the field specified by the field-name
	 * attribute of <cmp-field>
	 */
	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * getName and setName are aliases that read and write the same fieldName as getFieldName and
	 * setFieldName.
	 */
	public String getName() {
		return this.fieldName;
	}

	/**
	 * If this field is related to another EntityObject,
	 * this method gets the name of the field, that it is
	 * related to, in the different EntityObject
	 * pointed to by getRelatedObject();
	 */
	public String getRelatedName() {
		return this.relatedName;
	}

	/**
	 * If this field is related to another instance of a
	 * EntityObject class, (in a one-to-one, one-to-many, or
	 * many-to-many Database Table relationship) this
	 * method returns the EntityMetaData that represents the
	 * related item.
	 */
	public  EntityMetaData getRelatedObject() {
		return this.relatedObject;
	}

	/**
	 * Sets the Field that this field-name corresponds to in the ejb-class.
	 */
	public void setField(Field field) {
		this.field = field;
	}

	/**
	 * Sets the name of the field specified by the field-name
	 * attribute of <cmp-field> in the deployment descriptor
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * If this field is related to another EntityObject,
	 * this method sets the name of the field, that it is
	 * related to, in the different EntityObject
	 * pointed to by getRelatedObject();
	 */
	public void setRelatedName(String relatedName) {
		this.relatedName = relatedName;
	}
	/**
	 * If this field is related to another instance of a
	 * EntityObject class, (in a one-to-one, one-to-many, or
	 * many-to-many Database Table relationship) this
	 * method sets the EntityMetaData that represents
	 * the related item.
	 */
	public void setRelatedObject(EntityMetaData relatedObject) {
		this.relatedObject = relatedObject;
	}

	/**
	 * fieldName must be set first. A failed lookup leaves field null and throws
	 * DeploymentException with the CMPFieldMetaData.NoSuchField message, naming the class and the
	 * field.
	 */
	public void init(Class ejbClass) throws DeploymentException {
		this.field = ClassUtil.getField(ejbClass, fieldName);
		if (this.field == null) {
			String message = RB.getString(this, "CMPFieldMetaData.NoSuchField", ejbClass.getName(), fieldName);
			throw new DeploymentException(message);
		}
	}
}
