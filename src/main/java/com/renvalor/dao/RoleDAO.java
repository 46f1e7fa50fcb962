package com.renvalor.dao;

import com.renvalor.entity.Role;

import java.sql.SQLException;
import java.util.List;

/**
 * The role table of the enterprise database.
 */
public interface RoleDAO {

	List<Role> selectAll() throws SQLException;

	void insert(Role role) throws SQLException;
}
