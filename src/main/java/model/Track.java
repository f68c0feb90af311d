/*
 * Stores TalratorMedia rows as an OrmLite table named from the class, adding no fields of its own.
 */
package model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Track extends TalratorMedia {
	private static final long serialVersionUID = 1L;
}
