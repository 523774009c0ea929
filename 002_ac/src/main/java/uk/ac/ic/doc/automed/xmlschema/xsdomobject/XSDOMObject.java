package uk.ac.ic.doc.automed.xmlschema.xsdomobject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.tree.TreePath;

public class XSDOMObject implements XSDOMObj, Transferable, Serializable{
	// attributes
	protected String name;						// name
	protected String type;						// type
	protected String icon;						// icon for signifying this type
	protected int minOccurs			= 1;		// minimum number of occurances
	/**
	 * This is stored as a flag, not a count, and defaults to false.
	 */
	protected boolean maxOccurs		= false;	// maximum number of occurances
	protected String keyref			= null;		// the name of a primary key
	/**
	 * This is set by setPath, and getTransferData hands it out as the drag-and-drop payload.
	 */
	protected TreePath p			= null;		// the TreePath objects of this object

	// data flavors
	public static DataFlavor TREE_PATH_FLAVOR = new DataFlavor(TreePath.class,"Tree Path");
    /**
     * The DataFlavors for this class.
     */
    DataFlavor flavors[] = {
        TREE_PATH_FLAVOR
    };

    /**
     * Default Constructor
     */
    public XSDOMObject() {
	}

	/**
	 * Set the name of an XML Schema Object
	 * @param iname		name of the XML Schema Object
	 */
	public void setName(String iname){
		name	= iname;
	}

	/**
	 * Set the type of an XML Schema Object
	 * @param itype		type of the XML Schema Object
	 */
	public void setType(String itype){
		type	= itype;
	}

	/**
	 * Get the name of an XML Schema Object
	 * @return String name of the XML Schema Object
	 */
	public String getName(){
		return name;
	}

	/**
	 * Get the type of an XML Schema Object
	 * @return String type of the XML Schema Object
	 */
	public String getType(){
		return type;
	}

	/**
	 * Sets an XSDOMObject's TreePath for this object
	 * @param path the TreePath for the mouse selection
	 */
	public void setPath(TreePath path){
		p = path;
	}

	public String getIcon(){
		return icon;
	}

	public void setIcon(String i){
		icon = i;
	}

	/**
	 * Get the minOccurs value of this object
	 * @return int the minOccurs of this object
	 */
	public int getMinOccurs(){
		return minOccurs;
	}

	/**
	 * Get the maxOccurs value of this object
	 * @return boolean the maxOccurs of this object
	 */
	public boolean getMaxOccurs(){
		return maxOccurs;
	}

	/**
	 * Set the keyref
	 */
	public void setKeyRef(String kr){
		keyref = kr;
		// Setting a key reference also switches the icon, replacing the one the constructor set.
		icon = "/homes/xsdev/automed/XMLSchema/icons/hand_right.gif";
	}

	/**
	 * Set the minOccurs value of this object
	 * @param i the minimum value
	 */
	public void setMinOccurs(int i){
		minOccurs = i;
	}

	/**
	 * Set the maxOccurs value of this object
	 * @param i the maximum value
	 */
	public void setMaxOccurs(boolean i){
		maxOccurs = i;
	}

	/**
	 * Get the keyref of this object
	 */
	public String getKeyRef(){
		return keyref;
	}

	/**
	 * Returns the string representation of this XSDOMObject
	 * @return the name of the obejct.
	 */
	public String toString(){
		// With name "isbn" and keyref "bookKey", this prints "isbn->bookKey". Without a keyref,
		// only the name is shown, and that may be null.
		if(keyref==null)return name;
		return ""+name+"->"+keyref;
	}

	/**
     * Returns the DataFlavors that this object supports
     */
    public synchronized DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Returns whether or not the specified data flavor is supported for
     * the object.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // This accepts any flavor whose representation class is TreePath, not only
        // TREE_PATH_FLAVOR itself.
        return (flavor.getRepresentationClass() == TreePath.class);
    }

    /**
     * Returns the Object that is stored
     */
    public synchronized Object getTransferData(DataFlavor flavor)
                                             throws UnsupportedFlavorException,
                                                    IOException {
        if (isDataFlavorSupported(flavor)) {
            // This is the path from setPath, and it is null if setPath was never called.
            return p;
        }
        // Other flavors are refused, as the Transferable contract requires.
        throw new UnsupportedFlavorException(flavor);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)throws IOException,
                                                                ClassNotFoundException {
        in.defaultReadObject();
    }
}
