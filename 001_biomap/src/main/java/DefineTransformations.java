import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.reps.TypeMismatchException;

/**
* Class DefineTransformations
*         ---------------------------
* <p>
* Defines the per-schema transformations
* to the common schemas which form the basis for the integrated schema S4
*/

public class DefineTransformations {

    /**
    * Transform schema to the target schema
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transforms1Tos4(Schema schema)
                    throws NotFoundException,TypeMismatchException,IntegrityException  {
        // All constructs below come from the "er" model, so the input must be an ER schema. Any
        // AutoMed failure in a step propagates out of this method and no partial result is
        // returned.
        Model er = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity = er.getConstruct("entity");
        Construct attribute = er.getConstruct("attribute");
        Construct relationship = er.getConstruct("relationship");
        Construct generalisation = er.getConstruct("generalisation");
        // 1: rename <<staff>> to <<person>>
        Schema currSchema = schema;
        // Each apply call builds a new schema and leaves currSchema as it was. The chain moves
        // currSchema forward so that every step works on the previous step's result.
        Schema newSchema =
            currSchema.applyRenameTransformation(
                currSchema.getSchemaObject("<<staff>>"),
                new Object[] {"person"});
        // the renamed entity is the first element of the new object's scheme definition
        SchemaObject person =
             ((SchemaObject)Transformation.getTransformation(currSchema, newSchema).
                   getSchemaObject(newSchema).
                    getSchemeDefinition()[0]);
        // This is looked up in newSchema, after the rename, under the name <<person,sex>>. Steps 2
        // and 3 query it and step 5 deletes it, so it must exist at this point.
        SchemaObject personSex = newSchema.getSchemaObject("<<person,sex>>");
        currSchema = newSchema;
        // Keeps the schema produced by step 1 so that the male entity can be fetched below from
        // the transformation that follows it.
        Schema renamedSchema = currSchema;

        // 2: add male entity
        newSchema =
             currSchema.applyAddTransformation(
                  entity,
                  new Object[] {"male"}, "[ {x} | {x,'M'} <- <<person,sex>>]",null);
        currSchema = newSchema;

        // 3: add female entity
        newSchema =
             currSchema.applyAddTransformation(
                   entity,
                   new Object[] {"female"}, "[ {x} | {x,'F'} <- <<person,sex>>]",null);
        // At this point currSchema is the result of step 2, so the transformation from
        // renamedSchema to currSchema is the male add. Its object in currSchema is the male
        // entity.
        SchemaObject maleObj =
                (Transformation.getTransformation(renamedSchema, currSchema).
                    getSchemaObject(currSchema));
        // The transformation from currSchema to newSchema is step 3, so this yields the female
        // entity.
        SchemaObject femaleObj =
                (Transformation.getTransformation(currSchema, newSchema).
                    getSchemaObject(newSchema));
        currSchema = newSchema;

        // 4: add generalisation hierarchy: male-female IS-A person
        newSchema =
               currSchema.applyAddTransformation(
                    generalisation,
                    new Object[] {"sex", "total", person, maleObj, femaleObj},
                     null, null);
        // The delete below rebuilds <<person,sex>> from male and female. For example, male {p1}
        // and female {p2} give [{p1,'M'},{p2,'F'}]. Its second query states that the distinct sex
        // values are exactly 'M' and 'F'. It must run after step 4, because male and female have
        // to exist for the rebuild.
        currSchema = newSchema;

        // 5: delete <<person,sex>>
        newSchema =
               currSchema.applyDeleteTransformation(personSex,
                    "[ {x,'M'} | {x} <- <<male>>] ++"+
                    "[ {x,'F'} | {x} <- <<female>>]",
                    "distinct [{x} | {y,x} <- <<person,sex>>] = ['M','F']"
                    );

        return newSchema;
    }

    /**
    * Transform schema to the target schema
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transforms2Tos4(Schema schema)
                    throws NotFoundException,TypeMismatchException,IntegrityException  {
        // Only "er" constructs are used, so the input must be an ER schema.
        Model er = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity = er.getConstruct("entity");
        Construct attribute = er.getConstruct("attribute");
        Construct relationship = er.getConstruct("relationship");

        // These are read once from the input schema and then passed as arguments to steps on
        // later, derived schemas.
        SchemaObject person = schema.getSchemaObject("<<person>>");
        SchemaObject personDept = schema.getSchemaObject("<<person,dname>>");

        // Transformation objects
        Transformation trans;

        // 1: add dept entity
        trans =
                Transformation.createAddTransformation(
                    schema,
                    entity,
                    new Object[] {"dept"},
                    "[{x} | {y,x} <- <<person,dname>>]", null);
        // createAddTransformation returns the Transformation, not the result. getOtherSchema gives
        // the schema on the far side from schema, and getSchemaObject on that schema gives the
        // added dept entity.
        Schema currSchema = trans.getOtherSchema(schema);
        SchemaObject dept = trans.getSchemaObject(currSchema);

        // 2: add dept attribute
        trans =
                Transformation.createAddTransformation(
                    currSchema,
                    attribute,
                    new Object[] {dept,"dname", "key"},
                    "[ {x,x} | {x} <- <<dept>>]", null);

        // Every step starts from the schema returned by the step before it, so currSchema always
        // has to be advanced.
        currSchema = trans.getOtherSchema(currSchema);

        // 3: add worksin relationship
        trans =
                Transformation.createAddTransformation(
                    currSchema,
                    relationship,
                    new Object[] {"worksin", person, dept, "1:1", "1:N"},
                    "<<person,dname>>", null);

        // worksin takes <<person,dname>> unchanged, and step 2 sets each dept's dname key to the
        // dept value itself. For example, p1 with dname 'Sales' gives dept 'Sales', key
        // {'Sales','Sales'} and worksin {p1,'Sales'}.
        currSchema = trans.getOtherSchema(currSchema);


        // 4: delete person-dept
        trans =
                Transformation.createDeleteTransformation(
                    currSchema,
                    personDept,
                    "<<worksin,person,dept>>", null);

        // Step 4's delete query reads <<worksin,person,dept>>, so worksin must already exist when
        // the attribute is removed.
        // In step 5 the rename arguments keep the owner person and the key flag and change only
        // the name from pid to id.
        currSchema = trans.getOtherSchema(currSchema);

        // 5: rename person.pid to person.id
        return currSchema.applyRenameTransformation(
                    currSchema.getSchemaObject("<<person,pid>>"),
                    new Object[] {person,"id","key"});
    }

    /**
    * Transform schema to the target schema
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transforms3Tos4(Schema schema)
                    throws NotFoundException,TypeMismatchException,IntegrityException  {
        Model er = Model.getModel("er");
        // get the constructs that we use in our transformation steps
        Construct entity = er.getConstruct("entity");
        Construct attribute = er.getConstruct("attribute");
        Construct relationship = er.getConstruct("relationship");
        Construct generalisation = er.getConstruct("generalisation");
        // 1: contract <<degree,title>>
        SchemaObject person = schema.getSchemaObject("<<person>>");
        SchemaObject degree = schema.getSchemaObject("<<degree>>");
        SchemaObject degreeCode = schema.getSchemaObject("<<degree,code>>");
        SchemaObject degreeTitle = schema.getSchemaObject("<<degree,title>>");
        SchemaObject degreeDept = schema.getSchemaObject("<<runby,degree,dept>>");

        Schema currSchema = schema;
        Transformation trans;
        // Contracts pass no queries, so the degree objects are dropped with no derivation back.
        // The attributes and runby are contracted before degree itself because they refer to it.
        trans = Transformation.createContractTransformation(currSchema, degreeTitle, null,null);
        Schema newSchema = trans.getOtherSchema(currSchema);
        currSchema = newSchema;

         //2: contract <<degree,code>>
        trans = Transformation.createContractTransformation(currSchema,degreeCode,null,null);
        newSchema = trans.getOtherSchema(currSchema);
        currSchema = newSchema;

        // 3: contract runby
        trans = Transformation.createContractTransformation(currSchema,degreeDept,null,null);
        newSchema = trans.getOtherSchema(currSchema);
        // degree goes last, once nothing left in the schema refers to it.
        currSchema = newSchema;

        // 4: contract degree
        trans = Transformation.createContractTransformation(currSchema, degree,null,null);
        newSchema = trans.getOtherSchema(currSchema);
        // The extend adds name to person with no queries. "notnull" sits in the same flag position
        // as "key" elsewhere.
        currSchema = newSchema;


        // 5: add name to <<person>>
               trans = Transformation.createExtendTransformation(
                    currSchema,
                    attribute,
                    new Object[] {person, "name", "notnull"},
                    null,null);
        newSchema = trans.getOtherSchema(currSchema);
        currSchema = newSchema;


        return newSchema;
    }

    /**
    * Transform schema to the target schema
    * according to specified list of transformation steps
    *
    * @param schema the Schema to be transformed
    * @return the transformed Schema
    */
    public static Schema transforms1Tos4HDM(Schema schema)
                throws NotFoundException,TypeMismatchException,IntegrityException  {
        // Constructs come from the "hdm" model, so the input must be an HDM schema.
        Model hdm = Model.getModel("hdm");
        // get the constructs that we use in our transformation steps
        Construct node = hdm.getConstruct("node");
        Construct edge = hdm.getConstruct("edge");
        Construct constraint = hdm.getConstruct("constraint");

        // sex holds the node <<sex>> and personSex the edge <<_,person,sex>>. Both are read
        // from the input schema, and both are deleted at the end.
        SchemaObject sex = schema.getSchemaObject("<<sex>>");
        SchemaObject personSex = schema.getSchemaObject("<<_,person,sex>>");

        Schema currSchema = schema;
        Schema newSchema =
            currSchema.applyAddTransformation(
                node,
                new Object[] {"male"}, "[{x} | {x,'M'} <- <<person,sex>>]",null);
        currSchema = newSchema;
        newSchema =
            currSchema.applyAddTransformation(
                node,
                new Object[] {"female"}, "[{x} | {x,'F'} <- <<person,sex>>]",null);
        currSchema = newSchema;
        // The two constraints record male and female as subsets of person. They carry no extent
        // queries.
        newSchema = currSchema.applyAddTransformation(
            constraint,
            new Object[] {"subset(<<male>>,<<person>>)"}, null,null);
        currSchema = newSchema;
        newSchema = currSchema.applyAddTransformation(
            constraint,
            new Object[] {"subset(<<female>>,<<person>>)"}, null,null);
        currSchema = newSchema;
        // The edge is deleted before the <<sex>> node because it refers to that node. Its rule
        // recovers the edge from male (paired with m) and female (paired with f).
        newSchema =
            currSchema.applyDeleteTransformation(personSex,"person-sex(X,Y) :- male(X),Y=m;female(X),Y=f",null);
        currSchema = newSchema;
        // The <<sex>> node's extent is recovered as the two values m and f.
        newSchema =
            currSchema.applyDeleteTransformation(
                sex,
                "sex(X) :- X=m;X=f",null);
        currSchema = newSchema;
        return newSchema;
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

            // Any AutoMedException from a lookup, transform or integration ends the run at the
            // catch below.
            Schema s1 = Schema.getSchema("er_s1");
            Schema s2 = Schema.getSchema("er_s2");
            Schema s3 = Schema.getSchema("er_s3");
            if (AutoMedUtils.debug>0) {
                System.out.println("================================================");
                System.out.println(s1.getName());
                System.out.println(s1.getAllSchemeNamesString(true,-1,-1));
                System.out.println("------------------------------------------------");
                System.out.println(s2.getName());
                System.out.println(s2.getAllSchemeNamesString(true,-1,-1));
                System.out.println("------------------------------------------------");
                System.out.println(s3.getName());
                System.out.println(s3.getAllSchemeNamesString(true,-1,-1));
                System.out.println("================================================");
            }

            Schema s1Transformed = transforms1Tos4(s1);
            s1Transformed.listSchema();

            Schema s2Transformed = transforms2Tos4(s2);
            s2Transformed.listSchema();

            Schema s3Transformed = transforms3Tos4(s3);
            s3Transformed.listSchema();

            if (AutoMedUtils.debug>0) {
                System.out.println("================================================");
                System.out.println(s1Transformed.getName());
                System.out.println(s1Transformed.getAllSchemeNamesString(true,-1,-1));
                System.out.println("------------------------------------------------");
                System.out.println(s2Transformed.getName());
                System.out.println(s2Transformed.getAllSchemeNamesString(true,-1,-1));
                System.out.println("------------------------------------------------");
                System.out.println(s3Transformed.getName());
                System.out.println(s3Transformed.getAllSchemeNamesString(true,-1,-1));
                System.out.println("================================================");
            }

            // Integration is pairwise, first s1 with s2 and then s2 with s3. The s1 and s3 results
            // are never compared directly.
            AutoMedUtils.integrateSchemas(s1Transformed,s2Transformed);

            AutoMedUtils.integrateSchemas(s2Transformed,s3Transformed);


        } catch (AutoMedException ex) {
            ex.printStackTrace();
        }



    }

} //end of class
