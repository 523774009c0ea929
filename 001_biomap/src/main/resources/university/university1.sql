-- university1: the staff of a university and the departments they work in
create table dept (
	dname varchar(40) not null,
	constraint dept_pk primary key (dname)
);
create table staff (
	id int not null,
	name varchar(40) not null,
	sex char(1) not null,
	dname varchar(40) not null,
	constraint staff_pk primary key (id),
	constraint staff_worksin_dept_fk foreign key (dname) references dept (dname)
);
insert into dept values ('Computing'), ('Physics');
insert into staff values
	(1, 'Ann', 'F', 'Computing'),
	(2, 'Bob', 'M', 'Computing'),
	(3, 'Carol', 'F', 'Physics'),
	(4, 'Dave', 'M', 'Physics');
