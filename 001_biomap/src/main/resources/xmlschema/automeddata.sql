-- the database that the XML Schema editor's File > Open database reads
create table author (aid int primary key, name varchar(40) not null);
create table book (isbn varchar(20) primary key, title varchar(80) not null, aid int references author);
insert into author values (1, 'Jane Austen'), (2, 'Frank Herbert');
insert into book values ('0-14-143951-3', 'Emma', 1), ('0-441-17271-7', 'Dune', 2);
