package uk.ac.ic.doc.automed.wrappers;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * The factory of the wrappers of SQL databases reached by JDBC. Its model is named after the
 * features in use, as sql_22, and has the constructs:
 * <ul>
 * <li>table: the table name, as &lt;&lt;staff&gt;&gt;;</li>
 * <li>column: the table and the column name, as &lt;&lt;staff,id&gt;&gt;, and with feature 16 a
 * constraint value, the column's data type as the database names it (int4, varchar, bpchar, ...),
 * which is not part of the name;</li>
 * <li>primary_key (feature 2): the key name, the table and the key's columns, as
 * &lt;&lt;staff_pk,staff,&lt;&lt;staff,id&gt;&gt;&gt;&gt;;</li>
 * <li>foreign_key (feature 4): the key name, the table and its columns, then the table referred
 * to and its columns, as
 * &lt;&lt;staff_worksin_dept_fk,staff,&lt;&lt;staff,dname&gt;&gt;,dept,&lt;&lt;dept,dname&gt;&gt;&gt;&gt;.</li>
 * </ul>
 */
public class SQLWrapperFactory extends AutoMedWrapperFactory {

	/** The feature that wraps the primary keys */
	public static final int PRIMARY_KEYS = 2;
	/** The feature that wraps the foreign keys */
	public static final int FOREIGN_KEYS = 4;
	/** The feature that wraps the data type of each column */
	public static final int DATA_TYPES = 16;

	public SQLWrapperFactory() {
		setModelBaseName("sql");
	}

	/**
	 * Returns the name of the model for the features in use
	 */
	public String getModelName() {
		return getModelBaseName() + "_" + getFeatures();
	}

	/**
	 * Stores the model for the features in use, which must not be stored yet
	 */
	public Model createAutoMedModel() {
		Model sql = Model.createModel(getModelName());
		Construct table = sql.createConstruct("table", 1, true);
			table.addNodeNameScheme();
		Construct column = sql.createConstruct("column", 2, true);
			column.addReferenceScheme(table);
			column.addEdgeNameScheme();
			if (isFeatureInUse(DATA_TYPES))
				column.addConstraintScheme(false);
		if (isFeatureInUse(PRIMARY_KEYS)) {
			Construct pk = sql.createConstruct("primary_key", 4, true);
				pk.addLabelScheme();
				pk.addReferenceScheme(table);
				pk.addReferenceScheme(column, 1, 0);
		}
		if (isFeatureInUse(FOREIGN_KEYS)) {
			Construct fk = sql.createConstruct("foreign_key", 4, true);
				fk.addLabelScheme();
				fk.addReferenceScheme(table);
				fk.addReferenceScheme(column, 1, 0);
				fk.addReferenceScheme(table);
				fk.addReferenceScheme(column, 1, 0);
		}
		// the data types of columns made from HDM nodes (XMLSchemaTransform)
		TypeHierarchy.setupEquivalences(sql.getMID(), "anyRelType", "HDManyHdmType", null);
		TypeHierarchy.setupEquivalences(sql.getMID(), "varchar", "HDMstring", "anyRelType");
		TypeHierarchy.setupEquivalences(sql.getMID(), "int4", "HDMinteger", "anyRelType");
		return sql;
	}

	/**
	 * Returns the model for the features in use, storing it first if it is not stored yet
	 */
	public Model getAutoMedModel() {
		try {
			return Model.getModel(getModelName());
		} catch (NotFoundException e) {
			return createAutoMedModel();
		}
	}

	/**
	 * Stores a schema with the objects of the wrapper's source schema, linked to it by an ident
	 * transformation
	 */
	public Schema createAutoMedSchema(AutoMedWrapper wrapper, String schemaName) throws AutoMedException {
		return wrapper.newAutoMedSchema(schemaName);
	}
}
