create table comp_transformation_definition (trans_id int not null, arg_pos int not null,
	number_of_elements int, type int, type_instance int, ref_pos int, primary key (trans_id, arg_pos));
