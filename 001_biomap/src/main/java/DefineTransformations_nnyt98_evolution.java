/*
 * Builds AutoMed transformation pathways that turn several ER source schemas into union schemas
 * meant to be compared for identity, and also builds a global schema and an evolved schema. Each
 * pathway looks up the er model's constructs, then chains apply*Transformation calls; each call
 * returns a new Schema, and the next step works on that. Add and delete steps carry queries over
 * objects already present, while extend and contract steps use range(Void,Any). Order within a
 * chain matters, because a query can only name objects that exist at that step. main loads the
 * stored schemas, runs every pathway, lists each result and then checks neighbouring union schemas
 * with integrateSchemas.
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
 * Holds only static methods; each pathway takes a stored schema and returns the last schema of its
 * chain.
 */
public class DefineTransformations_nnyt98_evolution
{

    /**
     * Turns s1 into us1 by extending it with a dept entity, dept's dname key and location
     * attributes, and a worksin relationship from person to dept; every step is an extend, so none
     * of the new objects gets an extent computed from s1.
     */
    public static Schema transformS1ToUS1(Schema s1)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        // The construct chosen decides the argument array: an entity takes a name; an attribute
        // takes its owner, a name and a key, null or notnull flag; a relationship takes a name,
        // two entities and two cardinalities.
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        
        //S1 -> US1
        
        //Extend dept entity
        Schema us1 = s1.applyExtendTransformation(entCon,new Object[] {"dept"}, 
            "range(Void,Any)", null);
            // The new dept object is fetched through the s1 to us1 transformation, because the
            // attributes and the relationship below need it as owner or participant.
            SchemaObject so = Transformation.getTransformation(s1,us1).
                getSchemaObject(us1);

        //Extend attributes for dept entity (dept entity so)
        us1 = us1.applyExtendTransformation(attCon, 
            new Object[] {so, "dname", "key"}, "range(Void,Any)", null);
            us1 = us1.applyExtendTransformation(attCon,
                new Object[] {so, "location", "null"}, "range(Void,Any)", null);
        
        //Extend relationship works_in (deg 2, binary)
        SchemaObject person = us1.getSchemaObject("<<person>>");
        // person is read from the current us1 and paired with the new dept, with the cardinalities
        // "1:1" and "1:N" given in the same order as the two entities.
        us1 = us1.applyExtendTransformation(
                        relCon, new Object[] {"worksin", person, so, "1:1", "1:N"},
                        "range(Void,Any)", null);
        
        return us1;
    }


    /**
     * Turns s2 into us2 only by renaming, employee to person and division to dept, so these names
     * match the other union schemas.
     */
    public static Schema transformS2ToUS2(Schema s2)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
     
        //S2 -> US2
        
        SchemaObject employee = s2.getSchemaObject("<<employee>>");
        SchemaObject division = s2.getSchemaObject("<<division>>");

        Schema us2 = s2.applyRenameTransformation(employee, new Object[] {"person"});
        us2 = us2.applyRenameTransformation(division, new Object[] {"dept"});

        return us2;
    }
    
    
    /**
     * Turns s3 into us3: the sex generalisation over male and female becomes a sex attribute of
     * person, person's dname becomes a dept entity linked by worksin, location is extended and
     * year is contracted.
     */
    public static Schema transformS3ToUS3(Schema s3)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        //S3 -> US3

        SchemaObject person = s3.getSchemaObject("<<person>>");
        // A generalisation is found by its full scheme: its name, the total flag, the parent
        // entity and both children.
        SchemaObject sex = s3.getSchemaObject("<<sex,total,person,male,female>>");
        SchemaObject female = s3.getSchemaObject("<<female>>");
        SchemaObject male = s3.getSchemaObject("<<male>>");
        SchemaObject person_dname = s3.getSchemaObject("<<person,dname>>");
        SchemaObject person_year = s3.getSchemaObject("<<person,year>>");

        //Add attribute sex
        Schema t3 = s3.applyAddTransformation(attCon,
            new Object[] {person, "sex", "notnull"}, 
            "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]", null);

        //Delete generalisation sex
        t3 = t3.applyDeleteTransformation(sex, null, null);

        //Delete male, female
        t3 = t3.applyDeleteTransformation(female,
            "[{x} | {x,'f'} <- <<person,sex>>]", null);
        // male and female can only be deleted after sex is added, since their recovery queries
        // read <<person,sex>>; with p1 in male and p2 in female, the add gives
        // [{p1,'m'},{p2,'f'}], and male's query recovers [{p1}].
        t3 = t3.applyDeleteTransformation(male,
            "[{x} | {x,'m'} <- <<person,sex>>]", null);

        // dept is filled from the second column of <<person,dname>>, so a person p1 with dname
        // 'Sales' gives the entry {'Sales'}.
        Schema us3 = t3.applyAddTransformation(entCon,
            new Object[] {"dept"},
            "[{x} | {y,x} <- <<person,dname>>]", null);

        // The dept object is taken from the t3 to us3 step, since t3 does not contain it.
        SchemaObject so = Transformation.getTransformation(t3,us3).
            getSchemaObject(us3);

        // Each dept value serves as its own dname key, so 'Sales' gives the pair
        // {'Sales','Sales'}.
        us3 = us3.applyAddTransformation(attCon,
            new Object[] {so, "dname", "key"},
            "[{x,x} | {x} <- <<dept>>]", null);
        // worksin takes the pairs of <<person,dname>> unchanged, so it has to be added before that
        // attribute is deleted; the delete then recovers the attribute from
        // <<worksin,person,dept>>.
        us3 = us3.applyAddTransformation(relCon,
            new Object[] {"worksin", person, so, "1:1", "1:N"},
            "<<person,dname>>", null);
        us3 = us3.applyDeleteTransformation(person_dname,
            "<<worksin,person,dept>>", null);
        // location has no data in s3, and year is removed from person with no query to rebuild it;
        // both steps therefore use range(Void,Any).
        us3 = us3.applyExtendTransformation(attCon,
            new Object[] {so, "location", "null"}, "range(Void,Any)", null);
        us3 = us3.applyContractTransformation(person_year, "range(Void,Any)", null);

        return us3;
    }


    /**
     * Turns s4 into us4: a person's department, held indirectly through basedat to a branch and
     * within to a dept, becomes a dname attribute and then the worksin relationship; branch,
     * bname, basedat and within are removed, and sex and location are extended.
     */
    public static Schema transformS4ToUS4(Schema s4)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        
        //S4 -> US4
        SchemaObject person = s4.getSchemaObject("<<person>>");
        SchemaObject dept = s4.getSchemaObject("<<dept>>");
        // basedat and within are joined on the branch to give each person's dname: if p1 is based
        // at b1 and b1 is within d1, the add yields {p1,d1}.
        SchemaObject basedat = s4.getSchemaObject("<<basedat,person,branch>>");
        SchemaObject within = s4.getSchemaObject("<<within,branch,dept>>");
        SchemaObject branch = s4.getSchemaObject("<<branch>>");
        // basedat's recovery query reads <<within,branch,dept>> and <<person,dname>>, so within is
        // contracted only after that delete; in the example above it rebuilds {p1,b1}, and bname
        // is removed before branch is contracted.
        SchemaObject branch_bname = s4.getSchemaObject("<<branch,bname>>");

        //Add dname
        Schema withDname = s4.applyAddTransformation(attCon,
            new Object[] {person, "dname", "notnull"},
            "[{x,y} | {x,z} <- <<basedat,person,branch>>; {z,y} <- <<within,branch,dept>>]",
            null);

        //Delete basedat
        Schema t4 = withDname.applyDeleteTransformation(basedat,
            "[{x,y} | {x,z} <- <<person,dname>>; {y,z} <- <<within,branch,dept>>]", null);

        //Contract within
        t4 = t4.applyContractTransformation(within, "range(Void,Any)", null);

        //Delete bname
        t4 = t4.applyDeleteTransformation(branch_bname, "[{x,x} | {x} <- <<branch>>]", null);

        //Contract branch
        t4 = t4.applyContractTransformation(branch, "range(Void,Any)", null);

        //Add worksin
        t4 = t4.applyAddTransformation(
            relCon, new Object[] {"worksin", person, dept, "1:1", "1:N"},
            "<<person,dname>>", null);

        //Delete person_dname
        SchemaObject person_dname = withDname.getSchemaObject("<<person,dname>>");
        // person_dname is taken from withDname, the schema where the add created it; its recovery
        // query reads worksin, so worksin has to be added first.
        t4 = t4.applyDeleteTransformation(person_dname, "<<worksin,person,dept>>", null);

        //Extend sex
        t4 = t4.applyExtendTransformation(attCon,
            new Object[] {person, "sex", "notnull"}, "range(Void,Any)", null);

        //Extend location
        t4 = t4.applyExtendTransformation(attCon,
            new Object[] {dept, "location", "null"}, "range(Void,Any)", null);

        return t4;
    }


    /**
     * Turns s6 into us6 by renaming employee to person, then running the same steps as
     * transformS3ToUS3.
     */
    public static Schema transformS6ToUS6(Schema s6)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        
        //S6 -> US6
        SchemaObject employee = s6.getSchemaObject("<<employee>>");
        
        //Rename employee
        Schema t6 = s6.applyRenameTransformation(employee, new Object[] {"person"});
            // These lookups are made on t6 after the rename, so every scheme names person instead
            // of employee.
            SchemaObject person = t6.getSchemaObject("<<person>>");
            SchemaObject sex = t6.getSchemaObject("<<sex,total,person,male,female>>");
            SchemaObject female = t6.getSchemaObject("<<female>>");
            SchemaObject male = t6.getSchemaObject("<<male>>");
            SchemaObject person_dname = t6.getSchemaObject("<<person,dname>>");
            SchemaObject person_year = t6.getSchemaObject("<<person,year>>");
            
            //Add attribute sex
            t6 = t6.applyAddTransformation(attCon,
                new Object[] {person, "sex", "notnull"}, 
                "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]", null);
            
            //Delete generalisation sex
            t6 = t6.applyDeleteTransformation(sex, null, null);
            
            //Delete male, female
            t6 = t6.applyDeleteTransformation(female,
                "[{x} | {x,'f'} <- <<person,sex>>]", null);
            t6 = t6.applyDeleteTransformation(male,
                "[{x} | {x,'m'} <- <<person,sex>>]", null);
    
            Schema us6 = t6.applyAddTransformation(entCon, 
                new Object[] {"dept"},
                "[{x} | {y,x} <- <<person,dname>>]", null);
                
                // dept is read through the t6 to us6 step that created it, as in the s3 pathway.
                SchemaObject so = Transformation.getTransformation(t6,us6).
                    getSchemaObject(us6);
            
                us6 = us6.applyAddTransformation(attCon, 
                    new Object[] {so, "dname", "key"},
                    "[{x,x} | {x} <- <<dept>>]", null);
                us6 = us6.applyAddTransformation(relCon,
                    new Object[] {"worksin", person, so, "1:1", "1:N"},
                    "<<person,dname>>", null);
                us6 = us6.applyDeleteTransformation(person_dname,
                    "<<worksin,person,dept>>", null);
                us6 = us6.applyExtendTransformation(attCon,
                    new Object[] {so, "location", "null"}, "range(Void,Any)", null);
                us6 = us6.applyContractTransformation(person_year, "range(Void,Any)", null);

        return us6;
    }


    /**
     * Builds the global schema sg from us1 by undoing the sex attribute: male and female are added
     * from person,sex, the sex generalisation is added over them, person,sex is deleted, and
     * dept's location is renamed to site.
     */
    public static Schema transformUS1ToSg(Schema us1)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        
        //US1 -> Sg
        
        Schema sg = us1.applyAddTransformation(entCon,
            new Object[] {"male"}, "[{x} | {x,'m'} <- <<person,sex>>]", null);
        // female keeps the people tagged 'f', so [{p1,'m'},{p2,'f'}] yields [{p2}].
        sg = sg.applyAddTransformation(entCon,
            new Object[] {"female"}, "[{x} | {x,'f'} <- <<person,sex>>]", null);
        
        //Objects for generalisation
        SchemaObject person = us1.getSchemaObject("<<person>>");
        SchemaObject person_sex = us1.getSchemaObject("<<person,sex>>");
        // male and female exist only in sg and are looked up there; person and person,sex are
        // found in us1.
        SchemaObject male = sg.getSchemaObject("<<male>>");
        SchemaObject female = sg.getSchemaObject("<<female>>");
        
        // The generalisation is added with no query; person,sex is then deleted with a query that
        // rebuilds it from male and female, so both entities must already be in sg.
        sg = sg.applyAddTransformation(genCon, 
            new Object[] {"sex", "total", person, male, female}, 
            null, null);

        sg = sg.applyDeleteTransformation(person_sex,
            "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]", null);

        SchemaObject dept = us1.getSchemaObject("<<dept>>");
        // The attribute is renamed by giving its whole new scheme: the owner entity, the new name
        // site and the null flag.
        sg = sg.applyRenameTransformation(us1.getSchemaObject("<<dept,location>>"),
            new Object[] {dept, "site", "null"});

        return sg;
    }
    
    
    /**
     * Evolves s6 into s6' directly, not through us6: male and female become M and F, dname is
     * replaced by a dept entity and worksin, location is extended, year is contracted, and
     * employee is finally renamed to staff.
     */
    public static Schema evolveS6ToS6prime(Schema s6)
        throws NotFoundException, TypeMismatchException, IntegrityException
    {
        Model er = Model.getModel("er");
        Construct entCon = er.getConstruct("entity");
        Construct attCon = er.getConstruct("attribute");
        Construct relCon = er.getConstruct("relationship");
        Construct genCon = er.getConstruct("generalisation");
        
        //S6 -> S6'
        SchemaObject employee = s6.getSchemaObject("<<employee>>");
        // The rename to staff comes last, so the queries below can still use <<employee,...>>.
        SchemaObject employee_dname = s6.getSchemaObject("<<employee,dname>>");
        SchemaObject employee_year = s6.getSchemaObject("<<employee,year>>");
        SchemaObject male = s6.getSchemaObject("<<male>>");
        SchemaObject female = s6.getSchemaObject("<<female>>");
        
        //rename male and female entities
        Schema t6 = s6.applyRenameTransformation(male, new Object[] {"M"});
        t6 = t6.applyRenameTransformation(female, new Object[] {"F"});
        
        //add department
        t6 = t6.applyAddTransformation(
            entCon, new Object[] {"dept"}, "[{x} | {y,x} <- <<employee,dname>>]", null);
        
            // Unlike the union pathways, dept is looked up by name in the current schema instead
            // of through getTransformation.
            SchemaObject dept = t6.getSchemaObject("<<dept>>");
        
            //add department dname (and key), extend location
            t6 = t6.applyAddTransformation(attCon, new Object[] {dept, "dname", "key"},
                "[{x,x} | {x} <- <<dept>>]", null);
            t6 = t6.applyExtendTransformation(attCon, new Object[] {dept, "location", "null"},
                "range(Void,Any)", null);
            
            //add worksin, delete employeeDname, contract employeeYear
            t6 = t6.applyAddTransformation(relCon, new Object[] {"worksin",employee,dept,"1:1","1:N"},
                "<<employee,dname>>", null);
            // employee,dname is deleted only after worksin exists, because worksin is the query
            // that recovers it.
            t6 = t6.applyDeleteTransformation(employee_dname, "<<worksin,employee,dept>>", null);
            t6 = t6.applyContractTransformation(employee_year, "range(Void,Any)", null);
            
            //rename employee
            t6 = t6.applyRenameTransformation(employee, new Object[] {"staff"});

        return t6;
    }


//*********************************************************************************************
    
    public static void integrateSchemas(Schema f, Schema t)
    {
        //Equal schemas integrate to give a global schema whose transformation pathways
        //consist of identity transformations
        
        SchemaObject[] fName = f.differenceByName(t);
        // Differences are taken in both directions; a non-empty result on either side is printed
        // and blocks integration.
        SchemaObject[] tName = t.differenceByName(f);
        
        boolean integrate = true;
        if (fName.length > 0)
        {
            // The header reads as f minus t, and each object found only in f follows it on its own
            // line.
            System.out.println(f.getName() + "-" + t.getName() + "=");
            for (int i = 0; i < fName.length; i++)
            {
                System.out.println("  " + fName[i]);
            }
            integrate = false;
        }
        if (tName.length > 0)
        {
            System.out.println(t.getName() + "-" + f.getName() + "=");
            for (int i = 0; i < tName.length; i++)
            {
                System.out.println("  " + tName[i]);
            }
            integrate = false;
        }

        if (integrate)
        {
            try
            {
                // Even with no name differences, the identity transformation can still fail with
                // SchemasNotIdenticalException; that case prints both schemas and the objects each
                // side failed to match.
                Transformation.createIdentTransformation(f, t, null, null);
                System.out.println("Integration of " + f.getName() + " and "
                    + t.getName() + " succeeded");
            }
            catch (SchemasNotIdenticalException snie)
            {
                System.out.println(snie.toString());
                snie.printStackTrace(System.out);
                System.out.println("================");
                System.out.println("*** Schema " + snie.getFromSchema().getName());
                System.out.println(snie.getFromSchema().getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Objects not matched");
                SchemaObject[] soa = snie.getFromObjectsUnmatched();
                for (int i = 0; i < soa.length; i++)
                {
                    System.out.println(soa[i].getSchemeNamesString(-1,-1));
                }
                System.out.println("================");
                System.out.println("*** Schema " + snie.getToSchema().getName());
                System.out.println(snie.getToSchema().getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Objects not matched");
                soa = snie.getToObjectsUnmatched();
                for (int i = 0; i < soa.length; i++)
                    System.out.println(soa[i].getSchemeNamesString(-1,-1));
                System.out.println("================");
            }
            catch(Throwable e)
            {
                // Any other failure prints both input schemas and the error; nothing is rethrown,
                // so main goes on with the next pair.
                System.out.println("================");
                System.out.println("*** Schema " + f.getName());
                System.out.println(f.getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Schema " + t.getName());
                System.out.println(t.getAllSchemeNamesString(true,-1,-1));
                System.out.println("================");
                System.out.println(e.toString());
                e.printStackTrace(System.out);
            }
        }
        else
            System.out.println("Integration failed, since it is only allowed if schemas identical");
  }


    /**
     * Loads the stored schemas by name, runs each pathway and lists its result, then compares
     * neighbouring union schemas; an AutoMedException from any pathway ends the run, while
     * integrateSchemas reports its own failures.
     */
    public static void main(String[] args)
    {
        try
        {
            System.out.println("AutoMed Repository: Transformation and Integration Demo");
            STR.setDebugLevel(0);
            
            Schema s1 = Schema.getSchema("s1");
            Schema s2 = Schema.getSchema("s2");
            Schema s3 = Schema.getSchema("s3");
            Schema s4 = Schema.getSchema("s4");
            Schema s6 = Schema.getSchema("s6");
            
            Schema us1 = transformS1ToUS1(s1);
            us1.listSchema();
            Schema us2 = transformS2ToUS2(s2);
            us2.listSchema();
            Schema us3 = transformS3ToUS3(s3);
            us3.listSchema();
            Schema us4 = transformS4ToUS4(s4);
            us4.listSchema();
            Schema us6 = transformS6ToUS6(s6);
            us6.listSchema();
            
            Schema sg = transformUS1ToSg(us1);
            sg.listSchema();
            
            //Demonstrate schema evolution
            Schema s6Prime = evolveS6ToS6prime(s6);
            // evolveS6ToS6prime starts from the original s6, not from us6, so its result is
            // separate from the union pathway.
            s6Prime.listSchema();
            
            // The pairs form a chain in which each comparison shares one schema with the next; us6
            // is compared only with us4.
            integrateSchemas(us1, us2);
            integrateSchemas(us2, us3);
            integrateSchemas(us3, us4);
            integrateSchemas(us4, us6);
        }
        catch (AutoMedException ame)
        {
            //prints a trace of the exception chain
            ame.printStackTrace();
        }
    }
}
