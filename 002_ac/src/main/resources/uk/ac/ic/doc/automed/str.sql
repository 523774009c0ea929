create table schema (sid serial primary key, name varchar(255) unique not null);
create sequence object_oid;
create table schema_object (sid int not null references schema on delete cascade, oid int not null,
	cid int not null, kinds varchar(64) not null, vals text[] not null, refs int[] not null, primary key (sid, oid));
create table transformation (tid serial primary key, kind varchar(16) not null, from_sid int not null,
	to_sid int not null, oid int, query text, query2 text);
create table protocol (name varchar(64) primary key);
create table access_method (amid serial primary key, sid int not null references schema on delete cascade,
	url text not null, protocol varchar(64) references protocol, driver varchar(255), username varchar(255),
	password varchar(255), features int not null);
create table object_type (oid int primary key, type varchar(255) not null);
insert into protocol (name) values ('dom');
