-- university2: people, with their sex kept as the tables male and female
create table person (
	id int not null,
	name varchar(40) not null,
	dname varchar(40) not null,
	constraint person_pk primary key (id)
);
create table male (
	id int not null,
	constraint male_pk primary key (id),
	constraint male_isa_person_fk foreign key (id) references person (id)
);
create table female (
	id int not null,
	constraint female_pk primary key (id),
	constraint female_isa_person_fk foreign key (id) references person (id)
);
insert into person values
	(5, 'Eve', 'Maths'),
	(6, 'Frank', 'Maths'),
	(7, 'Grace', 'Computing'),
	(8, 'Harry', 'Chemistry');
insert into male values (6), (8);
insert into female values (5), (7);
