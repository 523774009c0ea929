/*
 * Derives each next ER schema from a stored neighbour using AutoMed transformations in the "er"
 * model: s1 is reshaped to look like s2, s2 like s3, and s3 like s4. Each apply call returns a new
 * Schema, so steps are chained and later steps must get their objects from the schema where those
 * objects now exist. main loads the stored schemas s1 to s4 and derives one schema from each of
 * s1, s2 and s3. It then lists each result and passes it with its stored target to
 * integrateSchemas. integrateSchemas creates an identity transformation only when the two schemas
 * have no name differences, and it prints diagnostics instead of throwing.
 */
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;

/**
 * This class creates the schema transformations to derive the example schemas of <tt>nnyt98</tt>. 
 */

public class DefineTransformations_nnyt98_p2p {
	
	public DefineTransformations_nnyt98_p2p() {
		super();
	}

	/**
	 * Renames person to employee, then extends the schema with a division entity, its dname key
	 * and location attributes, and a worksin relationship. Every extend uses range(Void,Any), so
	 * none of the new extents is derived from S1.
	 */
	public static Schema transformS1ToS2(Schema S1) 
		throws NotFoundException, TypeMismatchException, IntegrityException 
	{
		Model m_er = Model.getModel("er");
		Construct entity = m_er.getConstruct("entity");
		Construct attribute = m_er.getConstruct("attribute");
		Construct relationship = m_er.getConstruct("relationship");
		Construct generalisation = m_er.getConstruct("generalisation");
		
		// Applying transformations step by step
		
		// S_1.1
		Schema S11 = S1.applyRenameTransformation(S1.getSchemaObject("<<person>>"), new Object[] {"employee"});
		// Looked up in S11 under its new name, because the rename produced a new schema and
		// worksin must refer to the object there.
		SchemaObject employee = S11.getSchemaObject("<<employee>>");
		
		// S_1.2
		Schema S12 = S11.applyExtendTransformation(entity, new Object[] {"division"}, "range(Void,Any)", null);
		// The new entity is taken from the S11-to-S12 transformation itself rather than by name;
		// it is then the owner in both attribute schemes of the next step.
		SchemaObject division = Transformation.getTransformation(S11,S12).getSchemaObject(S12);
		// S_1.3.[1..2]
		Schema S1p2 = S12.applyExtendTransformation(attribute, new Object[] {division, "dname", "key"}, "range(Void,Any)", null).applyExtendTransformation(attribute, new Object[] {division, "location", "null"}, "range(Void,Any)", null);
		// S_1.4
		Schema S14 = S1p2.applyExtendTransformation(relationship, new Object[] {"worksin", employee, division, "1:1", "1:N"}, "range(Void,Any)", null);
		
		return S14;
	}
	
	/**
	 * Turns employee back into person, and replaces the sex attribute with male and female
	 * entities under a total generalisation. It moves dname from division, through worksin, onto
	 * person, removes division and then adds a year attribute.
	 */
	public static Schema transformS2ToS3(Schema S2) 
		throws NotFoundException, TypeMismatchException, IntegrityException 
	{
		Model m_er = Model.getModel("er");
		Construct entity = m_er.getConstruct("entity");
		Construct attribute = m_er.getConstruct("attribute");
		Construct relationship = m_er.getConstruct("relationship");
		Construct generalisation = m_er.getConstruct("generalisation");
		
		SchemaObject employee = S2.getSchemaObject("<<employee>>");
		SchemaObject division = S2.getSchemaObject("<<division>>");
		SchemaObject male, female, worksin, division_dname, division_location;
		
		// S_2.1.1, S_2.1.2.[1..2]
		Schema S21p2 = S2.applyRenameTransformation(employee, new Object[]{"person"}).applyAddTransformation(entity, new Object[] {"male"}, "[{x} | {x,'m'} <- <<person,sex>>]", null).applyAddTransformation(entity, new Object[] {"female"}, "[{x} | {x,'f'} <- <<person,sex>>]", null);
		// person, male and female are looked up in S21p2 after the rename and the two adds,
		// because the generalisation must name objects of that schema.
		SchemaObject person = S21p2.getSchemaObject("<<person>>");
		// S_2.1.3.[1..3]
		SchemaObject person_sex = S21p2.getSchemaObject("<<person,sex>>");
		male = S21p2.getSchemaObject("<<male>>");
		female = S21p2.getSchemaObject("<<female>>");
		// The generalisation is added before person,sex is deleted, and the delete query rebuilds
		// sex from the subentities, e.g. {7} in male gives {7,'m'}. The new person,dname takes the
		// pairs of worksin, so a person working in division d gets dname d.
		Schema S21p3 = S21p2.applyAddTransformation(generalisation, new Object[] {"sex", "total", person, male, female}, null, null).applyDeleteTransformation(person_sex, "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]", null).applyAddTransformation(attribute, new Object[] {person, "dname", "notnull"}, "<<worksin,person,division>>", null);
		// S_2.1.4.[1..4]
		division = S21p3.getSchemaObject("<<division>>");			
		// These objects are taken from S21p3, the schema the following chain of deletions starts
		// from.
		division_location = S21p3.getSchemaObject("<<division,location>>");
		division_dname = S21p3.getSchemaObject("<<division,dname>>");
		worksin = S21p3.getSchemaObject("<<worksin,person,division>>");
		// worksin is deleted first because <<person,dname>> recovers it. location has no source
		// and is contracted. division,dname and division are rebuilt from person,dname, e.g.
		// {7,'d1'} gives {'d1','d1'} and {'d1'}.
		Schema S214 = S21p3.applyDeleteTransformation(worksin, "<<person,dname>>", null).applyContractTransformation(division_location, "range(Void,Any)", null).applyDeleteTransformation(division_dname, "[{x,x} | {y,x} <- <<person,dname>>]", null).applyDeleteTransformation(division, "[{x} | {y,x} <- <<person,dname>>]", null);
		// S_2.1.5.1
		Schema S215 = S214.applyExtendTransformation(attribute, new Object[] {person, "year", "notnull"}, "range(Void,Any)", null);
		
		return S215;
	}
	
	/**
	 * Adds dept, derived from the dname values of person, and contracts sex, male, female and
	 * year. It then extends with branch, bname and the basedat and within relationships, and
	 * finally deletes person,dname, whose extent is rebuilt by joining those two relationships.
	 */
	public static Schema transformS3ToS4(Schema S3) 
		throws NotFoundException, TypeMismatchException, IntegrityException 
	{
		Model m_er = Model.getModel("er");
		Construct entity = m_er.getConstruct("entity");
		Construct attribute = m_er.getConstruct("attribute");
		Construct relationship = m_er.getConstruct("relationship");
		Construct generalisation = m_er.getConstruct("generalisation");
		
		SchemaObject person = S3.getSchemaObject("<<person>>");
		SchemaObject person_dname = S3.getSchemaObject("<<person,dname>>");
		SchemaObject person_year = S3.getSchemaObject("<<person,year>>");
		SchemaObject sex = S3.getSchemaObject("<<sex,total,person,male,female>>");
		SchemaObject female = S3.getSchemaObject("<<female>>");
		SchemaObject male = S3.getSchemaObject("<<male>>");
		SchemaObject branch, dept;
		
		// S_3.1
		Schema S31 = S3.applyAddTransformation(entity, new Object[] {"dept"}, "[{x} | {y,x} <- <<person,dname>>]", null);
		// S_3.2.[1..3]
		dept = S31.getSchemaObject("<<dept>>");
		// dept,dname pairs each dept with itself, e.g. {'d1'} gives {'d1','d1'}. The sex
		// generalisation is contracted before the male and female entities it names.
		Schema S32 = S31.applyAddTransformation(attribute, new Object[] {dept, "dname", "key"}, "[{x,x} | {x} <- <<dept>>]", null).applyContractTransformation(sex, "range(Void,Any)", null).applyContractTransformation(male, "range(Void,Any)", null).applyContractTransformation(female, "range(Void,Any)", null).applyContractTransformation(person_year, "range(Void,Any)", null).applyExtendTransformation(entity, new Object[] {"branch"}, "range(Void,Any)", null);
		// S_3.3.[1..3]
		branch = S32.getSchemaObject("<<branch>>");
		// basedat links person to branch and within links branch to dept. The S34 delete joins
		// them, so person 7 based at branch b and b within d gives {7,d}.
		Schema S33 = S32.applyExtendTransformation(attribute, new Object[] {branch, "bname", "key"}, "range(Void,Any)", null).applyExtendTransformation(relationship, new Object[] {"basedat", person, branch, "1:1", "1:N"}, "range(Void,Any)", null).applyExtendTransformation(relationship, new Object[] {"within", branch, dept, "1:1", "1:N"}, "range(Void,Any)", null);
		// S_3.4
		Schema S34 = S33.applyDeleteTransformation(person_dname, "[{x,y} | {x,z} <- <<basedat,person,branch>>; {z,y} <- <<within,branch,dept>>]", null);

		return S34;
	}
	
	/**
	 * Compares the schemas by name in both directions and prints any objects found in only one of
	 * them. It attempts the identity transformation only when both differences are empty. If the
	 * attempt fails with SchemasNotIdenticalException, it prints each side's full listing and
	 * unmatched objects; any other failure prints both listings and the trace.
	 */
	public static void integrateSchemas(Schema schema1, Schema schema2) {
		SchemaObject[] s1_s2=schema1.differenceByName(schema2),s2_s1=schema2.differenceByName(schema1);
		boolean same=true;
		
		if (s1_s2.length>0) {
			System.out.println(schema1.getName()+"-"+schema2.getName()+"=");
			for (int j=0; j<s1_s2.length; j++) System.out.println("  "+s1_s2[j]);
			same=false;
		}
		
		if (s2_s1.length>0) {
			System.out.println(schema2.getName()+"-"+schema1.getName()+"=");
			for (int j=0; j<s2_s1.length; j++) System.out.println("  "+s2_s1[j]);
			same=false;
		}
		
		if (same) {
			try {
				// Links the two schemas as identical, which is what integrates a derived schema
				// with its stored counterpart.
				Transformation.createIdentTransformation(schema1, schema2, null, null);
				System.out.println("Integration of "+schema1.getName()+" and "+schema2.getName()+" succeeded");
			}
			catch (SchemasNotIdenticalException e) {
				System.out.println(e.toString());
				e.printStackTrace(System.out);
				SchemaObject unmatched[];
				System.out.println("================");
				System.out.println("*** Schema "+e.getFromSchema().getName());
				System.out.println(e.getFromSchema().getAllSchemeNamesString(true,-1,-1));
				System.out.println("----------------");
				System.out.println("*** Objects not matched");
				unmatched = e.getFromObjectsUnmatched();
				for (int j=0; j<unmatched.length; j++) {
					System.out.println(unmatched[j].getSchemeNamesString(-1,-1));
				}
				System.out.println("================");
				System.out.println("*** Schema "+e.getToSchema().getName());
				System.out.println(e.getToSchema().getAllSchemeNamesString(true,-1,-1));
				System.out.println("----------------");
				System.out.println("*** Objects not matched");
				unmatched = e.getToObjectsUnmatched();
				for (int j=0; j<unmatched.length; j++) {
					System.out.println(unmatched[j].getSchemeNamesString(-1,-1));
				}
				System.out.println("================");
			}
			catch(Throwable e) {
				System.out.println("================");
				System.out.println("*** Schema "+schema1.getName());
				System.out.println(schema1.getAllSchemeNamesString(true,-1,-1));
				System.out.println("----------------");
				System.out.println("*** Schema "+schema2.getName());
				System.out.println(schema2.getAllSchemeNamesString(true,-1,-1));
				System.out.println("================");
				System.out.println(e.toString());
				e.printStackTrace(System.out);
			}
		}
		else {
			System.out.println("Integration failed, since it is only allowed if schemas identical");
		}
	}

	/**
	 * Each transform starts from a stored schema, not from the previous derived one, so the three
	 * derivations are independent. Each derived schema is compared with the stored schema it was
	 * meant to reproduce.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("AutoMed Repository: Transformation and Integration Demo");

			// setting the debug level
			STR.setDebugLevel(0);

			Schema S1 = Schema.getSchema("s1");
			Schema S2 = Schema.getSchema("s2");
			Schema S3 = Schema.getSchema("s3");
			Schema S4 = Schema.getSchema("s4");

			Schema schema_s2 = transformS1ToS2(S1);
			schema_s2.listSchema();

			Schema schema_s3 = transformS2ToS3(S2);
			schema_s3.listSchema();
			
			Schema schema_s4 = transformS3ToS4(S3);
			schema_s4.listSchema();

			// Integrate each derived schema with the stored schema it should match
			integrateSchemas(schema_s2, S2);
			integrateSchemas(schema_s3, S3);
			integrateSchemas(schema_s4, S4);
		} catch (AutoMedException e){
			// An AutoMedException from any step ends the run here, so any later transforms or
			// integrations are skipped.
			e.printStackTrace();
		}
	}

}
