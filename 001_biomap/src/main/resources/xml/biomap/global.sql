-- The Global data source of GlobalWrapping: proteins and their domains under the names of the
-- integrated schema. Upper-case names, as an Oracle database gives them.
create table "DOMAIN" ("CATH_CLASS_CODE" int, "CATH_ARCH_CODE" int, "CATH_TOPOLOGY_CODE" int,
	"CATH_HOMOLOGY_CODE" int, "CATH_DOMAIN_LENGTH" int, "CATH_PROTEIN_NAME" text, "PDB_CODE" text);
insert into "DOMAIN" values (1, 10, 490, 10, 141, 'Haemoglobin', '1a00'), (1, 10, 530, 10, 129, 'Lysozyme', '1lz1');
create table "PROTEIN" ("CATH_PROTEIN_NAME" text, "ORGANISM" text, "SEQUENCE_LENGTH" int);
insert into "PROTEIN" values ('Haemoglobin', 'Homo sapiens', 141), ('Lysozyme', 'Gallus gallus', 129);
