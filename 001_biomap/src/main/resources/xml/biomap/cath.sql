-- The CATH data source of CATHWrapping: protein structure domains, their classification codes
-- and names, and their segments. Upper-case names, as an Oracle database gives them.
create table "DOMAIN" ("TOPOLOGY_ID" int, "SUPERFAM_ID" int, "CLASS_CODE" int, "ARCH_CODE" int,
	"TOPOLOGY_CODE" int, "HOMOLOGY_CODE" int, "S35_CODE" int, "S95_CODE" int, "S100_CODE" int,
	"S100_COUNT" int, "DOMAIN_LENGTH" int, "STRUCTURE_RESOLUTION" numeric, "PROTEIN_NAME" text,
	"PROTEIN_SOURCE" text);
insert into "DOMAIN" values (1, 1, 1, 10, 490, 10, 1, 1, 1, 2, 141, 1.8, 'Haemoglobin', 'Homo sapiens'),
	(2, 2, 1, 10, 530, 10, 1, 1, 1, 1, 129, 1.5, 'Lysozyme', 'Gallus gallus');
create table "NAMES" ("CLASS_CODE" int, "ARCH_CODE" int, "TOPOLOGY_CODE" int, "HOMOLOGY_CODE" int, "NAME" text);
insert into "NAMES" values (1, 10, 490, 10, 'Globin-like'), (1, 10, 530, 10, 'Lysozyme');
create table "SEGMENT" ("DOMAIN_LENGTH" int, "SEGMENT_NUMBER" int, "SEGMENT_RANGE_START" int,
	"SEGMENT_RANGE_STOP" int, "SEGMENT_LENGTH" int);
insert into "SEGMENT" values (141, 1, 1, 141, 141), (129, 1, 1, 129, 129);
create table "SEGMENT_SEQUENCE" ("SEGMENT_NUMBER" int, "SEGMENT_SEQUENCE_HEADER" text, "SEGMENT_AA_SEQUENCE" text);
insert into "SEGMENT_SEQUENCE" values (1, '>1a00A01', 'VLSPADKTNV'), (1, '>1lz1A00', 'KVFGRCELAA');
