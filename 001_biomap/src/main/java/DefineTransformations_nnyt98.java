/*
 * Rewrites four stored ER schemas, s1 to s4, into the universal schemas US1 to US4 through chains
 * of AutoMed add, delete, extend, contract and rename steps, and then integrates neighbouring
 * pairs. Each transform method threads one currSchema through its chain: every apply call returns
 * the next schema, which is the receiver of the following step, and schema objects fetched earlier
 * are passed into later steps. Order matters inside each chain, because a delete's restoring query
 * can only read objects that are still present. main runs the four transforms, derives Sg from
 * US1, and hands pairs to integrateSchemas, which prints name differences and attempts an ident
 * transformation only when there are none.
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
* Class DefineTransformations_nnyt98
*         ---------------------------
* <p>
* Defines the per-schema transformations
* from the schemas s1 to s4
* to the "Universal" schemas US1 to US4 and integrates them
*/

public class DefineTransformations_nnyt98 {

     /**
    * Transform schema to the "Universal" schema US1
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transformS1ToUS1(Schema schema)
         throws NotFoundException,TypeMismatchException,
                             IntegrityException  {
        Model model = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity        = model.getConstruct("entity");
        Construct attribute     = model.getConstruct("attribute");
        Construct relationship  = model.getConstruct("relationship");
        Construct generalisation= model.getConstruct("generalisation");


        Transformation transf;
        // currSchema is replaced after every step, while schema keeps pointing at the input so
        // that the first transformation can be found again below.
        Schema currSchema = schema;

        // add dept entity
        currSchema =
            currSchema.applyExtendTransformation(
                     entity,new Object[] {"dept"}, "range(Void,Any)", null);

        // Fetches the step between the input and the current schema. This yields the dept-adding
        // step only because exactly one step separates the two, so inserting a step before it
        // would change what is found.
        transf = Transformation.getTransformation(schema, currSchema);
        // The new dept entity is taken from the transformation's object in the resulting schema,
        // because dept is needed as the owner of the attributes and as one end of worksin.
        SchemaObject dept = transf.getSchemaObject(currSchema);

        // add department attributes
        currSchema =
            currSchema.applyExtendTransformation(
                     attribute,new Object[] {dept,"dname","key"}, "range(Void,Any)", null);

        // location carries the flag "null", while dname is a "key". Both are extended with the
        // open range Void to Any, since no query over the existing objects defines them.
        currSchema =
                currSchema.applyExtendTransformation(
                         attribute,new Object[] {dept,"location","null"}, "range(Void,Any)", null);


        // add worksin relationship
        SchemaObject staff = currSchema.getSchemaObject("<<person>>");

        // worksin links the person entity to dept with cardinalities 1:1 and 1:N, the same scheme
        // that the other transforms build, so the universal schemas share this object name.
        currSchema =
                currSchema.applyExtendTransformation(
                         relationship,
                         new Object[] {"worksin",staff,dept,"1:1","1:N"},
                         "range(Void,Any)", null);

        return currSchema;
    }

    /**
    * Transform schema to the "Universal" schema US2
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transformS2ToUS2(Schema schema)
         throws NotFoundException,TypeMismatchException,
                             IntegrityException  {
        Model model = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity        = model.getConstruct("entity");
        Construct attribute     = model.getConstruct("attribute");
        Construct relationship  = model.getConstruct("relationship");
        Construct generalisation= model.getConstruct("generalisation");


        Schema currSchema = schema;

        // Both objects are fetched from the input schema before either rename and are passed to
        // the renames as they stand.
        SchemaObject employee = currSchema.getSchemaObject("<<employee>>");
        SchemaObject division = currSchema.getSchemaObject("<<division>>");

        // rename employee to person
        currSchema =
            currSchema.applyRenameTransformation(employee,new Object[] { "person" });

        // rename division to dept
        currSchema =
                    currSchema.applyRenameTransformation(division,new Object[] { "dept" });

        return currSchema;
    }

    /**
    * Transform schema to the "Universal" schema US3
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transformS3ToUS3(Schema schema)
            throws NotFoundException,TypeMismatchException,IntegrityException  {
        Model model = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity         = model.getConstruct("entity");
        Construct attribute      = model.getConstruct("attribute");
        Construct relationship   = model.getConstruct("relationship");
        Construct generalisation = model.getConstruct("generalisation");

        Transformation transf;
        Schema currSchema = schema;
        SchemaObject person = currSchema.getSchemaObject("<<person>>");
        // The generalisation is found by its full scheme: the name sex, total, then the parent
        // person and the children male and female.
        SchemaObject sex =
            currSchema.getSchemaObject("<<sex,total,person,male,female>>");
        SchemaObject female = currSchema.getSchemaObject("<<female>>");
        SchemaObject male = currSchema.getSchemaObject("<<male>>");

        SchemaObject staffDept =
            currSchema.getSchemaObject("<<person,dname>>");
        SchemaObject staffYear = currSchema.getSchemaObject("<<person,year>>");

        // delete sex hierarchy add sex attribute
        currSchema =
            currSchema.applyAddTransformation(
                attribute,
                new Object[] {person,"sex","notnull"},
                "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]",null);

        // Adding <<person,sex>> first gives the later deletes a source: its query maps each male
        // member to 'm' and each female member to 'f', so p1 in <<male>> becomes {p1,'m'}. The
        // hierarchy is then deleted with no query, before male and female, because its scheme
        // refers to both.
        currSchema =
           currSchema.applyDeleteTransformation(sex,null,null);
        // Each child entity is rebuilt from person.sex by its letter, so {p1,'m'} restores p1 in
        // <<male>> only. These lowercase letters must match the ones in the add query above.
        currSchema =
           currSchema.applyDeleteTransformation(female,"[{x} | {x,'f'} <- <<person,sex>>]",null);
        currSchema =
           currSchema.applyDeleteTransformation(male,"[{x} | {x,'m'} <- <<person,sex>>]",null);

        // add dept entity
        Schema beforeDept = currSchema;
        // beforeDept holds the schema just before this add, so that the dept-adding transformation
        // can be found below. The dept extent collects the dname values: {p1,d1} contributes {d1}.
        currSchema =
                    currSchema.applyAddTransformation(
                         entity,
                         new Object[] {"dept"},
                         "[{x} | {y,x} <- <<person,dname>>]",null);

        transf = Transformation.getTransformation(beforeDept, currSchema);
        SchemaObject dept = transf.getSchemaObject(currSchema);

        // dname is a key whose value equals the dept element itself, so dept d1 gives {d1,d1}.
        currSchema =
          currSchema.applyAddTransformation(
                   attribute,
                   new Object[] {dept,"dname","key"},
                   "[{x,x} | {x} <- <<dept>>]",null);

        // worksin takes its extent straight from <<person,dname>>, so {p1,d1} becomes a link from
        // person p1 to dept d1. This works because dept elements are the dname values.
        currSchema =
            currSchema.applyAddTransformation(
                 relationship,
                 new Object[] {"worksin",person,dept,"1:1","1:N"},
                 "<<person,dname>>",null);

        // The dname attribute can only be deleted after worksin exists, since its restoring query
        // reads <<worksin,person,dept>>.
        currSchema = currSchema.applyDeleteTransformation(
                   staffDept,
                   "<<worksin,person,dept>>",null);

        // add dept location attribute
        currSchema =
           currSchema.applyExtendTransformation(attribute,new Object[] {dept,"location","null"},"range(Void,Any)",null);

        //remove person.year
        currSchema =
           currSchema.applyContractTransformation(staffYear,"range(Void,Any)",null);
        // By this point location has been extended and person.year contracted, both with the open
        // range, because neither is defined by a query over the other objects.
        return currSchema;
    }

    /**
    * Transform schema to the "Universal" schema US4
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transformS4ToUS4(Schema schema)
         throws NotFoundException,TypeMismatchException,
                             IntegrityException  {

        Model model = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity        = model.getConstruct("entity");
        Construct attribute     = model.getConstruct("attribute");
        Construct relationship  = model.getConstruct("relationship");
        Construct generalisation= model.getConstruct("generalisation");

        Schema currSchema = schema;

        // All objects are fetched from the input schema before any step, and the deletes and
        // contracts below pass them in even though currSchema has moved on.
        SchemaObject person = currSchema.getSchemaObject("<<person>>");
        SchemaObject dept = currSchema.getSchemaObject("<<dept>>");
        SchemaObject basedatPersonBranch = currSchema.getSchemaObject("<<basedat,person,branch>>");
        SchemaObject withinBranchDept = currSchema.getSchemaObject("<<within,branch,dept>>");
        SchemaObject branch  = currSchema.getSchemaObject("<<branch>>");
        SchemaObject branchBname = currSchema.getSchemaObject("<<branch,bname>>");

        // add person attribute dname
        currSchema =
            currSchema.applyAddTransformation(
                attribute,
                new Object[] {person,"dname","notnull"},
                "[{x,y} | {x,z} <- <<basedat,person,branch>>;"+
                    " {z,y} <- <<within,branch,dept>>]",null);
        // tempSchema keeps the schema in which <<person,dname>> was just added, so that object can
        // be fetched from it for the later delete. The add query joins basedat with within: p1
        // based at b1, with b1 within d1, gives {p1,d1}.
        Schema tempSchema = currSchema;

        // delete basedatPersonBranch
        currSchema =
           currSchema.applyDeleteTransformation(
              basedatPersonBranch,
              "[{x,y} | {x,z} <- <<person,dname>>;"+
                    " {y,z} <- <<within,branch,dept>>]",null);

        //remove withinBranchDept
        currSchema =
            currSchema.applyContractTransformation(
                        withinBranchDept,
                        "range(Void,Any)",null);

        // basedat was deleted before within was contracted, because basedat's restoring query
        // reads <<within,branch,dept>>. bname is restored as equal to each branch element,
        // {b1,b1}, and goes before the branch it belongs to.
        currSchema =
           currSchema.applyDeleteTransformation(
                       branchBname,
                       "[{x,x} | {x} <- <<branch>>]",null);

        // branch is contracted only after basedat, within and bname, which all refer to it, are
        // gone.
        currSchema =
            currSchema.applyContractTransformation(
                        branch,
                        "range(Void,Any)",null);
        // add worksin relationship
        currSchema =
            currSchema.applyAddTransformation(
                         relationship,
                         new Object[] {"worksin",person,dept,"1:1","1:N"},
                         "<<person,dname>>",null);

        // delete staff dept
        currSchema =
            currSchema.applyDeleteTransformation(
                          tempSchema.getSchemaObject("<<person,dname>>"),
                          "<<worksin,person,dept>>",null);

        // sex and location are extended with the open range, so US4 carries the same object names
        // as the other universal schemas and can pass the name check in integrateSchemas.
        currSchema =
            currSchema.applyExtendTransformation(
                          attribute,
                          new Object[] {person,"sex","notnull"},
                          "range(Void,Any)",null);


        currSchema =
           currSchema.applyExtendTransformation(
                          attribute,
                          new Object[] {dept,"location","null"},
                          "range(Void,Any)",null);

        return currSchema;

    }

    /**
    * Transform the "Universal" schema US1 to the schema Sg
    * with a sex generalisation hierarchy
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transformUS1ToSg(Schema schema)
         throws NotFoundException,TypeMismatchException,
                             IntegrityException  {

        Model model = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity        = model.getConstruct("entity");
        Construct attribute     = model.getConstruct("attribute");
        Construct relationship  = model.getConstruct("relationship");
        Construct generalisation= model.getConstruct("generalisation");

        Schema currSchema = schema;

        // male and female are derived from person.sex with lowercase 'm' and 'f', so person p2
        // with {p2,'f'} lands only in <<female>>.
        currSchema =
            currSchema.applyAddTransformation(
                entity,
                new Object[] {"male"},
                "[{x} | {x,'m'} <- <<person,sex>>]",null);

        currSchema =
            currSchema.applyAddTransformation(
                entity,
                new Object[] {"female"},
                "[{x} | {x,'f'} <- <<person,sex>>]",null);

        // person and personSex are read from the input schema, while male and female are read from
        // the schema that now contains them.
        SchemaObject person = schema.getSchemaObject("<<person>>");
        SchemaObject personSex = schema.getSchemaObject("<<person,sex>>");
        SchemaObject male = currSchema.getSchemaObject("<<male>>");
        SchemaObject female = currSchema.getSchemaObject("<<female>>");


        // add the sex hierarchy
        currSchema =
            currSchema.applyAddTransformation(
                generalisation,
                new Object[] {"sex","total",person,male,female},null,null);

        // remove person.sex
        currSchema =
            currSchema.applyDeleteTransformation(
                personSex,
                "[{x,'m'} | {x} <- <<male>>] ++ [{x,'f'} | {x} <- <<female>>]",null);

        //rename schema object
        SchemaObject dept = schema.getSchemaObject("<<dept>>");
        // The generalisation is added before person.sex is deleted, and the delete query rebuilds
        // {x,'m'} and {x,'f'} from the two children, mirroring the add queries.
        SchemaObject deptLocation =
            schema.getSchemaObject("<<dept,location>>");
        // The rename keeps the owner dept and the null flag and changes only the attribute name
        // from location to site.
        currSchema =
            currSchema.applyRenameTransformation(
                deptLocation,
                new Object[] {dept,"site","null"});

        return currSchema;
    }

/**
    * Integrate two schemas with an ident transformation.
    * This is only attempted if both schemas contain the same objects by name;
    * otherwise the differences are printed.
    *
    * @param schema1 the first schema
    * @param schema2 the second schema
    */
    public static void integrateSchemas(Schema schema1,
                                       Schema schema2) {
        // These hold the unmatched objects reported by a failed ident attempt.
        SchemaObject[] fromObjectsUnmatched;
        SchemaObject[] toObjectsUnmatched;

        // differenceByName is taken in both directions, because an object present only in schema2
        // would not show up in schema1's difference alone.
        SchemaObject[] fromNotTo = schema1.differenceByName(schema2);
        SchemaObject[] toNotFrom = schema2.differenceByName(schema1);
        // identical starts true and is cleared by either non-empty difference, so the ident
        // transformation is attempted only when both lists are empty.
        boolean identical = true;

        if (fromNotTo.length > 0){

            System.out.println(
                    schema1.getName() + "-" +
                            schema2.getName() + "=");
                for (int i=0;i<fromNotTo.length;i++) {
                System.out.println("  "+fromNotTo[i]);
                }
                identical = false;
        }
        if (toNotFrom.length > 0){
            System.out.println(
                    schema2.getName() + "-" +
                    schema1.getName() + "=");
            for (int i=0;i<toNotFrom.length;i++) {
                System.out.println("  "+toNotFrom[i]);
            }
            identical = false;
        }
        if( identical ) {
            try {
                // Even when all names match, the ident transformation can still be refused. The
                // first catch then prints both schemas and the objects on each side that could not
                // be matched.
                Transformation.createIdentTransformation(
                        schema1,schema2,null,null);

                System.out.println("Integration of "+schema1.getName()+" and "+schema2.getName()+" succeeded");
            } catch (SchemasNotIdenticalException ex) {
                System.out.println(ex.toString());
                ex.printStackTrace(System.out);
                System.out.println("================");
                System.out.println("*** Schema "+ex.getFromSchema().getName());
                System.out.println(ex.getFromSchema().getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Objects not matched");
                fromObjectsUnmatched = ex.getFromObjectsUnmatched();
                for( int i=0; i<fromObjectsUnmatched.length; i++)
                    System.out.println(fromObjectsUnmatched[i].getSchemeNamesString(-1,-1));
                System.out.println("================");
                System.out.println("*** Schema "+ex.getToSchema().getName());
                System.out.println(ex.getToSchema().getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Objects not matched");
                toObjectsUnmatched = ex.getToObjectsUnmatched();
                for( int i=0; i<toObjectsUnmatched.length; i++)
                    System.out.println(toObjectsUnmatched[i].getSchemeNamesString(-1,-1));
                System.out.println("================");

            } catch (Throwable ex) {
                // Any other failure prints both full schemas before the error. It is caught here,
                // so the caller goes on to its next pair.
                System.out.println("================");
                System.out.println("*** Schema "+schema1.getName());
                System.out.println(schema1.getAllSchemeNamesString(true,-1,-1));
                System.out.println("----------------");
                System.out.println("*** Schema "+schema2.getName());
                System.out.println(schema2.getAllSchemeNamesString(true,-1,-1));
                System.out.println("================");
                System.out.println(ex.toString());
                ex.printStackTrace(System.out);

            }
        } else
                System.out.println("Integration failed, since it is only allowed if schemas identical");
    }

    /**
    * Main method for testing
    * Transforms the stored schemas and integrates the results
    */
    public static void main(String[] argv) {

        try {
            System.out.println("AutoMed Repository: " +
                               "Transformation and Integration Demo");

            STR.setDebugLevel(0);

            // The four input schemas are loaded by name. Any AutoMedException from a load or
            // transform step is printed by the catch below and ends the run.
            Schema s1 = Schema.getSchema("s1");
            Schema s2 = Schema.getSchema("s2");
            Schema s3 = Schema.getSchema("s3");
            Schema s4 = Schema.getSchema("s4");

            Schema us1 = transformS1ToUS1(s1);
            us1.listSchema();

            Schema us2 = transformS2ToUS2(s2);
            us2.listSchema();

            Schema us3 = transformS3ToUS3(s3);
            us3.listSchema();

            Schema us4 = transformS4ToUS4(s4);
            us4.listSchema();

            // Sg is derived from us1, not from s1, so it depends on the US1 chain having
            // succeeded.
            Schema sg = transformUS1ToSg(us1);
            sg.listSchema();


            // Pairs are integrated along a chain, each universal schema against the next one.
            integrateSchemas(us1,us2);
            integrateSchemas(us2,us3);
            integrateSchemas(us3,us4);

        } catch (AutoMedException ex) {
            ex.printStackTrace();
        }



    }

} //end of class
