package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.util.Logger;

/**
 * Represents the essential features of a Model in a P2P repository. It has the
 * basic model description (name, description, structure), and also an array
 * containing the names of the schemas of the model.
 *
 */
public class ModelDescription implements P2PDirectoryObject {

    /**
     * The name of this model.
     */
    public String name;

    /**
     * The description of this model.
     */
    public String description;

    /**
     * The serialised value of the structure of this model.
     */
    public String structure;

    /**
     * The schemas which are part of this model.
     */
    public String[] schemas;

    public ModelDescription( String name, String description, String structure ) {
        this( name, description, structure, null );
    }

    public ModelDescription( String name, String description,
            String structure, String[] schemas ) {
        this.name = name;
        this.description = description;
        this.structure = structure;
        this.schemas = schemas;
    }

    /**
     * @param theMap
     */
    public ModelDescription( Map theMap ) {
        // A missing key leaves the field null; any other value is stored as its toString().
        this.name = toString( theMap.get( "name" ) );
        this.description = toString( theMap.get( "description" ) );
        this.structure = toString( theMap.get( "structure" ) );
        Object oSchemas = theMap.get( "schemas" );
        if ( oSchemas != null ) {
            // The "schemas" value has to be a String[]; any other type throws ClassCastException
            // here.
            schemas = (String[]) oSchemas;
        }
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the toString() of the objects, unless thay are null, in which
     * case it returns null.
     */
    public String toString( Object aTest ) {
        return aTest == null ? null : aTest.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryObject#persist()
     */
    public boolean persist() throws SQLException {
        boolean result = false;

        // Schemas may be null, but the other three fields are required; when one is missing the
        // repository is not touched and false is returned.
        if ( name == null || description == null || structure == null ) {
            System.out.println( this.getClass()
                    + ".persist(): some parameters are NULL" );
        } else {
            result = P2PDirectoryRepository.getRepository().addModel( name,
                    description, structure, schemas );
        }
        Logger.debug( getClass(), "persist()", "saving model " + name
                + " to repository --> " + result );
        return result;
    }

    /**
     * Conversion of a list of results (which are hashtables) to a list of
     * ModelDescription's.
     */
    public static List convertIntoObjects(
            List theResultSet ) throws SQLException {
        Vector list = new Vector();

        Iterator iter = theResultSet.iterator();
        while ( iter.hasNext() ) {
            Map tuple = (Map) iter.next();
            list.add( new ModelDescription( tuple ) );
        }

        return list;
    }

    public static ModelDescription createFrom( List row,
            List metadataNames ) {
        // Column positions are found by name, and the structure sits in the "automed_objects"
        // column; a column that is absent leaves its field null.
        int nameIx = metadataNames.indexOf( "name" ), descIx = metadataNames
                .indexOf( "description" ), strIx = metadataNames
                .indexOf( "automed_objects" );

        // Every found value has to be a String or null, else the cast throws; schemas are not
        // read, so they stay null.
        String theName = nameIx == -1 ? null
                : (String) row.get( nameIx ), theDesc = descIx == -1 ? null
                : (String) row.get( descIx ), theStr = strIx == -1 ? null
                : (String) row.get( strIx );

        return new ModelDescription( theName, theDesc, theStr );
    }

    /**
     *
     * @see uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryObject#getAsList()
     */
    public List getAsList() {
        // Only non-null fields are added, in the order name, description, structure; getMetaData
        // uses the same order and conditions, so both lists match index by index.
        List result = new Vector();
        if ( name != null ) {
            result.add( name );
        }
        if ( description != null ) {
            result.add( description );
        }
        if ( structure != null ) {
            result.add( structure );
        }
        return result;
    }

    /**
     *
     * @see uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryObject#getMetaData()
     */
    public List getMetaData() {
        // The structure is reported under "automed_objects", the column name createFrom reads it
        // from.
        List result = new Vector();
        if ( name != null ) {
            result.add( "name" );
        }
        if ( description != null ) {
            result.add( "description" );
        }
        if ( structure != null ) {
            result.add( "automed_objects" );
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Depends only on name and throws NullPointerException when name is null.
        return name.hashCode();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj ) {
        // Two models count as equal when their names match; description, structure and
        // schemas are not compared.
        return ( obj instanceof ModelDescription )
                && name.equals( ( (ModelDescription) obj ).name );
    }

}
