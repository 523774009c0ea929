create table schema (sid serial primary key, name varchar(255) unique not null);
create sequence object_oid;
create table schema_object (sid int not null references schema on delete cascade, oid int not null,
	cid int not null, kinds varchar(64) not null, vals text[] not null, refs int[] not null, primary key (sid, oid));
create table transformation (tid serial primary key, kind varchar(16) not null, from_sid int not null,
	to_sid int not null, oid int, query text, query2 text);
