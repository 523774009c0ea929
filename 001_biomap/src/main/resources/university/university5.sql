-- university5: employees and the divisions they work in
create table division (
	dname varchar(40) not null,
	location varchar(40),
	constraint division_pk primary key (dname)
);
create table employee (
	id int not null,
	name varchar(40) not null,
	sex char(1) not null,
	dname varchar(40) not null,
	constraint employee_pk primary key (id),
	constraint employee_worksin_division_fk foreign key (dname) references division (dname)
);
insert into division values ('Law', 'North'), ('Music', null);
insert into employee values
	(15, 'Kate', 'F', 'Law'),
	(16, 'Liam', 'M', 'Music');
