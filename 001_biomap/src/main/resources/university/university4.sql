-- university4: people based at the branches of departments
create table dept (
	dname varchar(40) not null,
	constraint dept_pk primary key (dname)
);
create table branch (
	bname varchar(40) not null,
	dname varchar(40) not null,
	constraint branch_pk primary key (bname),
	constraint branch_within_dept_fk foreign key (dname) references dept (dname)
);
create table person (
	id int not null,
	name varchar(40) not null,
	bname varchar(40) not null,
	constraint person_pk primary key (id),
	constraint person_basedat_branch_fk foreign key (bname) references branch (bname)
);
insert into dept values ('Computing'), ('History');
insert into branch values ('City', 'Computing'), ('Park', 'History');
insert into person values
	(13, 'Ivy', 'City'),
	(14, 'Jack', 'Park');
