import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;

/**
 * Example B: creates the four "blossom" schemas
 *			and an evolved version of schema s3 (s6)
 */
public class DefineSchemas_nnyt98_evolution {

	
	/**
	 * Blossom Schema S1
	 * @return	the new Schema, already written to the database by this method  
	 * @throws NotFoundException
	 * @throws TypeMismatchException
	 * @throws IntegrityException
	 */
	public static Schema createS1() throws NotFoundException, TypeMismatchException, IntegrityException {
		// create the schema into the database
		Schema s1 = Schema.createSchema("s1", true);
		// get the ER modelling language "er" to choose its constructs
		Model er = Model.getModel("er");
		// This lookup requires the "er" model created by DefineModels.createERModel. Without it,
		// it fails with NotFoundException.
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		Construct relationship = er.getConstruct("relationship");
		// create s1: [<entity,person>, <attribute,<person,id>,<key>>, <attribute,<person,name>,<notnull>>, <attribute,<person,sex>,<notnull>>]
		SchemaObject person = s1.createSchemaObject(entity,new Object[]{"person"});
		// The values follow the ER attribute schemes in order: owning entity, attribute name,
		// constraint label.
		s1.createSchemaObject(attribute,new Object[]{person, "id", "key"});
		s1.createSchemaObject(attribute,new Object[]{person, "name", "notnull"});
		s1.createSchemaObject(attribute,new Object[]{person, "sex", "notnull"});
		System.out.println("Create schema s1 successfully");
		return s1;
	}

	/**
	 * Blossom Schema S2
	 * @return	the new Schema, already written to the database by this method  
	 * @throws NotFoundException
	 * @throws TypeMismatchException
	 * @throws IntegrityException
	 */
	public static Schema createS2() throws NotFoundException, TypeMismatchException, IntegrityException {
		// create the schema into the database
		Schema s2 = Schema.createSchema("s2", true);
		// get the ER modelling language "er" to choose its constructs
		Model er = Model.getModel("er");
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		Construct relationship = er.getConstruct("relationship");
		Construct generalisation = er.getConstruct("generalisation");
		// create s2: [<entity,employee>, <attribute,<employee,id>,<key>>, <attribute,<employee,name>,<notnull>>, <attribute,<employee,sex>,<notnull>>, <entity,division>,<attribute,<division,dname>,<key>>, <attribute,<division,location>,<null>>, <relationship,<worksin>,<_2,_3>, 1:1, 1:N> ]
		// <entity,employee>
		SchemaObject employee = s2.createSchemaObject(entity,new Object[]{"employee"});
		s2.createSchemaObject(attribute,new Object[]{employee, "id", "key"});
		s2.createSchemaObject(attribute,new Object[]{employee, "name", "notnull"});
		s2.createSchemaObject(attribute,new Object[]{employee, "sex", "notnull"});
		// <entity,division>
		SchemaObject division = s2.createSchemaObject(entity,new Object[]{"division"});
		s2.createSchemaObject(attribute,new Object[]{division, "dname", "key"});
		// Relationship values are the name, the two entities, then one constraint label for each
		// end, matching the ER relationship schemes.
		s2.createSchemaObject(attribute,new Object[]{division, "location", "null"});
		// <relationship,<worksin>,<_2,_3>, 1:1, 1:N>
		s2.createSchemaObject(relationship,new Object[]{"worksin", employee, division, "1:1", "1:N"});
		System.out.println("Create schema s2 successfully");
		return s2;
	}

	/**
	 * Blossom Schema S3
	 * @return	the new Schema, already written to the database by this method  
	 * @throws NotFoundException
	 * @throws TypeMismatchException
	 * @throws IntegrityException
	 */
	public static Schema createS3() throws NotFoundException, TypeMismatchException, IntegrityException {
		// create the schema into the database
		Schema s3 = Schema.createSchema("s3", true);
		// get the ER modelling language "er" to choose its constructs
		Model er = Model.getModel("er");
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		Construct relationship = er.getConstruct("relationship");
		Construct generalisation = er.getConstruct("generalisation");
		// create s3: [<entity,person>, <attribute,<person,id>,<key>>, <attribute,<person,name>,<notnull>>, <attribute,<person,dname>,<notnull>>, <attribute,<person,year>,<notnull>>, <entity,male>, <entity,female>, <generalisation,<sex>,<total,disjoint>,<_0,_1,_2>,[<_1>,<_2>]> ]
		// <entity,person>
		SchemaObject person = s3.createSchemaObject(entity,new Object[]{"person"});
		s3.createSchemaObject(attribute,new Object[]{person, "id", "key"});
		s3.createSchemaObject(attribute,new Object[]{person, "name", "notnull"});
		s3.createSchemaObject(attribute,new Object[]{person, "dname", "notnull"});
		s3.createSchemaObject(attribute,new Object[]{person, "year", "notnull"});
		// <entity,male> & <entity,female>
		SchemaObject male = s3.createSchemaObject(entity,new Object[]{"male"});
		// The generalisation below takes the two labels, the superclass, then the subclasses. All
		// three entities must already exist.
		SchemaObject female = s3.createSchemaObject(entity,new Object[]{"female"});
		// <generalisation,<sex>,<total,disjoint>,<_0,_1,_2>,[<_1>,<_2>]>
		s3.createSchemaObject(generalisation,new Object[]{"sex","total",person,male,female});
		System.out.println("Create schema s3 successfully");
		return s3;
	}

	/**
	 * Blossom Schema S4
	 * @return	the new Schema, already written to the database by this method  
	 * @throws NotFoundException
	 * @throws TypeMismatchException
	 * @throws IntegrityException
	 */
	public static Schema createS4() throws NotFoundException, TypeMismatchException, IntegrityException {
		// create the schema into the database
		Schema s4 = Schema.createSchema("s4", true);
		// get the ER modelling language "er" to choose its constructs
		Model er = Model.getModel("er");
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		Construct relationship = er.getConstruct("relationship");
		// create s4: [<entity,person>, <attribute,<person,id>,<key>>, <attribute,<person,name>,<notnull>>, <entity,branch>, <attribute,<branch,bname>,<key>>, <entity,dept>, <attribute,<dept,dname>,<key>>, <relationship,<basedat>,<_0,_2>, 1:1, 1:N>, <relationship,<within>,<_2,_3>, 1:1, 1:N> ]
		// <entity,person>
		SchemaObject person = s4.createSchemaObject(entity,new Object[]{"person"});
		s4.createSchemaObject(attribute,new Object[]{person, "id", "key"});
		s4.createSchemaObject(attribute,new Object[]{person, "name", "notnull"});
		// <entity,branch>
		SchemaObject branch = s4.createSchemaObject(entity,new Object[]{"branch"});
		s4.createSchemaObject(attribute,new Object[]{branch, "bname", "key"});
		// <entity,dept>
		SchemaObject dept = s4.createSchemaObject(entity,new Object[]{"dept"});
		// The entities are all created before the two relationships, which take them as values.
		s4.createSchemaObject(attribute,new Object[]{dept, "dname", "key"});
		// <relationship,<basedat>,<_0,_2>, 1:1, 1:N>
		s4.createSchemaObject(relationship,new Object[]{"basedat", person, branch, "1:1", "1:N"});
		// <relationship,<within>,<_2,_3>, 1:1, 1:N>
		s4.createSchemaObject(relationship,new Object[]{"within", branch, dept, "1:1", "1:N"});
		System.out.println("Create schema s4 successfully");
		return s4;
	}
	
	/**
	 * Evolution of s3 after renaming the entity person to employee
	 * @return	the new schema
	 */
	public static Schema createS6() throws NotFoundException, TypeMismatchException, IntegrityException {
		// create the schema into the database
		Schema s6 = Schema.createSchema("s6", true);
		// get the ER modelling language "er" to choose its constructs
		Model er = Model.getModel("er");
		// s6 must match s3 in everything except the entity name, so that comparing the two shows
		// only the rename of person to employee.
		Construct entity = er.getConstruct("entity");
		Construct attribute = er.getConstruct("attribute");
		Construct relationship = er.getConstruct("relationship");
		Construct generalisation = er.getConstruct("generalisation");
		// create s6: [<entity,employee>, <attribute,<employee,id>,<key>>, <attribute,<employee,name>,<notnull>>, <attribute,<employee,dname>,<notnull>>, <attribute,<employee,year>,<notnull>>, <entity,male>, <entity,female>, <generalisation,<sex>,<total,disjoint>,<_0,_1,_2>,[<_1>,<_2>]> ]
		// <entity,employee>
		SchemaObject employee = s6.createSchemaObject(entity,new Object[]{"employee"});
		// The attribute names and labels are copied unchanged from s3.
		s6.createSchemaObject(attribute,new Object[]{employee, "id", "key"});
		s6.createSchemaObject(attribute,new Object[]{employee, "name", "notnull"});
		s6.createSchemaObject(attribute,new Object[]{employee, "dname", "notnull"});
		s6.createSchemaObject(attribute,new Object[]{employee, "year", "notnull"});
		// <entity,male> & <entity,female>
		SchemaObject male = s6.createSchemaObject(entity,new Object[]{"male"});
		// Subclass names stay the same as in s3. Only the superclass passed to the generalisation
		// changes.
		SchemaObject female = s6.createSchemaObject(entity,new Object[]{"female"});
		// <generalisation,<sex>,<total,disjoint>,<_0,_1,_2>,[<_1>,<_2>]>
		s6.createSchemaObject(generalisation,new Object[]{"sex","total",employee,male,female});
		System.out.println("Create schema s6 successfully");
		return s6;
	}
	

    /**
     * Every schema, including s6, is retracted and recreated, so reruns replace all five schemas.
     */
    public static void main(String[] args) {
    	try {
            
            System.out.println("AutoMed Repository: Creating Schemas Demo");
            
            // Number is debug level
            STR.setDebugLevel(0);
    		
    		// create s1
			Schema.retract("s1");
    		Schema s1 = createS1();
    		s1.listSchema();

    		// create s2
			Schema.retract("s2");
    		Schema s2 = createS2();
    		s2.listSchema();

    		// create s3
			Schema.retract("s3");
    		Schema s3 = createS3();
    		s3.listSchema();

    		// create s4
			Schema.retract("s4");
    		Schema s4 = createS4();
    		s4.listSchema();

    		// create s6
			Schema.retract("s6");
    		// s6 is built independently of s3. It copies s3's structure rather than deriving it
    		// from the stored s3 schema.
    		Schema s6 = createS6();
    		s6.listSchema();
    	} catch (AutoMedException e) {
			// A failure stops every schema after it from being created. The exception is only
			// printed.
			e.printStackTrace();
		}
    }
}
