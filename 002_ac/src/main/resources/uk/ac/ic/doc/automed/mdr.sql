create table model (mid serial primary key, name varchar(255) unique not null, background_color int);
create table construct (cid serial primary key, mid int not null references model on delete cascade,
	name varchar(255) not null, construct_class int not null, visible boolean not null,
	arc_drawable varchar(255), vertex_drawable varchar(255), unique (mid, name));
create table construct_scheme (cid int not null references construct on delete cascade, position int not null,
	kind char(1) not null, ref_cid int references construct on delete cascade,
	min_occurs int not null, max_occurs int not null, in_key boolean not null, primary key (cid, position));
create table constraint_definition (cid int not null references construct on delete cascade,
	label varchar(255) not null, definition text not null, primary key (cid, label));
create table type_hierarchy (tid serial primary key, mid int not null references model on delete cascade,
	name varchar(255) not null, hdm_equiv int, parent_type int, unique (mid, name));
