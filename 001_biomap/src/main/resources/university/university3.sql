-- university3: people, the departments they work in and the degrees the departments run
create table dept (
	dname varchar(40) not null,
	constraint dept_pk primary key (dname)
);
create table person (
	id int not null,
	dname varchar(40) not null,
	constraint person_pk primary key (id),
	constraint person_worksin_dept_fk foreign key (dname) references dept (dname)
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
create table degree (
	dcode varchar(10) not null,
	title varchar(60) not null,
	dname varchar(40) not null,
	constraint degree_pk primary key (dcode),
	constraint degree_runby_dept_fk foreign key (dname) references dept (dname)
);
insert into dept values ('Chemistry'), ('Maths'), ('Physics');
insert into person values
	(9, 'Physics'),
	(10, 'Chemistry'),
	(11, 'Physics'),
	(12, 'Maths');
insert into male values (9), (11);
insert into female values (10), (12);
insert into degree values
	('P100', 'Physics BSc', 'Physics'),
	('C200', 'Chemistry MSc', 'Chemistry');
