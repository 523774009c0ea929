/*
 * Registers three modelling languages, er, eer and rel, in the AutoMed repository. Each create
 * method first retracts any model of the same name, then creates the model, sets its display
 * colour and defines its constructs through reference, name, label and constraint schemes. The
 * schema builders look up the "er" model and its constructs by name. The Object arrays they pass
 * to createSchemaObject follow the scheme order set here, so renaming a construct or reordering
 * its schemes breaks them.
 */
import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.editor.drawables.DrawEERAttributeVertex;
import uk.ac.ic.doc.automed.editor.drawables.DrawEERRelationshipArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawERGeneralisationArc;
import uk.ac.ic.doc.automed.editor.drawables.DrawERGeneralisationVertex;
import uk.ac.ic.doc.automed.editor.drawables.DrawERRelationshipArc;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;

/**
 * Example A: creates ER, EER and relational models, replacing any existing ones
 */
public class DefineModels {

	/**
	 * Creates the entity-relationship model including constraint schemes (ER + ICs)
	 */
	public static void createERModel() throws InconsistentException, AutoMedException, SQLException, IOException {
		// create the ER model
		if (Model.exists("er")) {
			System.out.println("Removed old er modelling language");
			// Retracting first lets each run rebuild the model from scratch, so any constructs
			// added to an earlier "er" model are discarded.
			Model.getModel("er").retract();
		}
		Model er = Model.createModel("er");
		// The fourth Color argument is alpha, and 128 of 255 makes the background roughly half
		// transparent.
		er.setBackgroundColor(new Color(192,192,0,128));
		// creating its constructs
		Construct entity = er.createConstruct("entity",1,true);
			entity.addNodeNameScheme();
		Construct attribute = er.createConstruct("attribute",2,true);
			// This reference scheme points at the entity construct, so entity has to be created
			// before attribute. A schema object then takes its parent entity first, e.g. {person,
			// "id", "key"}: reference, node name, then the constraint value.
			attribute.addReferenceScheme(entity);
			attribute.addNodeNameScheme();
			attribute.addConstraintScheme(false);
		Construct relationship = er.createConstruct("relationship",3,true);
			relationship.setArcDrawable(DrawERRelationshipArc.class.getName());
			relationship.addEdgeNameScheme();
			// Relationship objects list the edge name, two entities and two constraint values,
			// e.g. {"worksin", employee, division, "1:1", "1:N"}, which matches the edge name,
			// reference and constraint schemes declared in this order.
			relationship.addReferenceScheme(entity, 2, 2);
			relationship.addConstraintScheme(2, 2, false);
		Construct generalisation = er.createConstruct("generalisation",4,true);
			generalisation.setVertexDrawable(DrawERGeneralisationVertex.class.getName());
			generalisation.setArcDrawable(DrawERGeneralisationArc.class.getName());
			generalisation.addLabelScheme();
			generalisation.addLabelScheme(false);
			generalisation.addReferenceScheme(entity);
			// With two label schemes and two entity references, an object such as {"sex", "total",
			// person, male, female} supplies two labels, the parent entity, then the child
			// entities.
			generalisation.addReferenceScheme(entity, 2, 0, false);
			generalisation.setConstraintDefinition("key", "I:0:n:1:n");
		System.out.println("Created ER Model");
	}
	
	/**
	 * Creates the enhanced entity-relationship model including constraint schemes (EER + ICs)
	 */
	public static void createEERModel() throws InconsistentException, AutoMedException, SQLException, IOException {
		if (Model.exists("eer")) {
			System.out.println("Removed old eer modelling language");
			Model.getModel("eer").retract();
		}
		// create the EER model
		Model eer = Model.createModel("eer");
		eer.setBackgroundColor(new Color(212,192,0,128));
		// creating its constructs
		Construct entity = eer.createConstruct("entity",1,true);
			entity.addNodeNameScheme();
		// The relationship is created bare here because entity_or_relationship must reference it,
		// and the relationship itself must later reference relationship_target, which depends on
		// entity_or_relationship.
		Construct relationship = eer.createConstruct("relationship",3,true);
			relationship.setArcDrawable(DrawEERRelationshipArc.class.getName());
		Construct entityOrRelationship = eer.createConstruct("entity_or_relationship",5,false);
			entityOrRelationship.addReferenceScheme(entity);
			entityOrRelationship.addReferenceScheme(relationship);
		Construct relationshipTarget = eer.createConstruct("relationship_target",6,false);
			relationshipTarget.addReferenceScheme(entityOrRelationship, 1, 1);
			relationshipTarget.addConstraintScheme(1, 1, false);
			// set the relationship's constraint definitions
			relationship.setConstraintDefinition("0:N", "");
			// These definitions are keyed by cardinality strings of the same form that
			// relationship objects pass as their constraint values.
			relationship.setConstraintDefinition("0:1", "Unique($2,$LINK)");
			relationship.setConstraintDefinition("1:1", "Mandatory($2,$LINK); Unique($2,$LINK)");
			relationship.setConstraintDefinition("1:N", "Mandatory($2,$LINK)");
			relationship.addEdgeNameScheme();
			// Only now does relationship_target exist, which closes the cycle begun when the
			// relationship was created empty above.
			relationship.addReferenceScheme(relationshipTarget, 2, 0);
		Construct attribute = eer.createConstruct("attribute",2,true);
			attribute.setVertexDrawable(DrawEERAttributeVertex.class.getName());
			attribute.addReferenceScheme(entityOrRelationship);
			attribute.addNodeNameScheme();
			attribute.addConstraintScheme(false);
			attribute.setConstraintDefinition("notnull", "Mandatory($1,$LINK); Unique($1,$LINK); Mandatory($NODE,$LINK)");
			attribute.setConstraintDefinition("null", "Unique($1,$LINK); Mandatory($NODE,$LINK)");
		Construct generalisation = eer.createConstruct("generalisation",4,true);
			generalisation.setVertexDrawable(DrawERGeneralisationVertex.class.getName());
			generalisation.setArcDrawable(DrawERGeneralisationArc.class.getName());
			generalisation.addLabelScheme();
			generalisation.addLabelScheme(false);
			generalisation.addReferenceScheme(entity);
			generalisation.addReferenceScheme(entity, 2, 0, false);
		System.out.println("Created EER Model");
	}
	
	
	/**
	 * Creates the relational model including constraint schemes (REL + ICs)
	 */
	public static void createRelationalModel() throws InconsistentException, AutoMedException, SQLException, IOException {
		if (Model.exists("rel")) {
			System.out.println("Removed old rel modelling language");
			Model.getModel("rel").retract();
		}
		// create the RELATIONAL model
		Model rel = Model.createModel("rel");
		rel.setBackgroundColor(new Color(64,64,255,128)); // periwinkle blue
		// creating its constructs
		Construct table = rel.createConstruct("table",1,true);
			table.addNodeNameScheme();
		Construct field = rel.createConstruct("field",2,true);
			field.addReferenceScheme(table); 
			field.addEdgeNameScheme();
			field.addLabelScheme();
		Construct primaryKey = rel.createConstruct("primary_key",4,true);
		primaryKey.addLabelScheme(1, 1, true);
			// primary key ** table ( field ) 
			primaryKey.addReferenceScheme(table, 1, 1, true);
			primaryKey.addReferenceScheme(field, 1, 1, true);
			primaryKey.setConstraintDefinition("key", "R:0:n:1:e");
		Construct foreignKey = rel.createConstruct("foreign_key",4,true);
		foreignKey.addLabelScheme(1, 1, true);
			// foreign key ** table ( field ) (ref) table ( field ) 
			foreignKey.addReferenceScheme(table, 1, 1, true);
			foreignKey.addReferenceScheme(field, 1, 1, true);
			foreignKey.addReferenceScheme(table, 1, 1, true);
			foreignKey.addReferenceScheme(field, 1, 1, true);
			foreignKey.setConstraintDefinition("key", "I:1:n:3:n");
		System.out.println("Created Relational Model");
	}
	
	
	/**
	 * Creates the three test models (ER, EER and REL)
	 */
	public static void main(String[] args) {
		try {
			System.out.println("AutoMed Repository: Define Models");
			// All three calls share one try block, so an exception in an earlier model skips the
			// models after it.
			createERModel();
			createEERModel();
			createRelationalModel();
		} catch (InconsistentException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
    	} catch (AutoMedException e) {
			e.printStackTrace();
		}
	}
}
