/*
 * Maps one row of table benutzer: the user id as primary key and a display name, with equality by
 * id alone.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.Table;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;

/**
 * Persistent row of table benutzer, one per user id over all mandanten.
 */
@AutoProperty
@Table(name = "benutzer")
@Archiv()
public class User
		implements Serializable
{
	/**
	 * Up to twenty characters; the only field that equals and hashCode use.
	 */
	@PKey
	@DB(len = 20, jdbcType = Types.VARCHAR)
	private String userid;

	@DB(len = 255, jdbcType = Types.VARCHAR)
	private String username;

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(userid);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		// A User with the same userid but another username is equal. An object holding only the id
		// is enough to find a user in a set or map.
		return Objects.equals(userid, other.userid);
	}

	@Override
	public String toString()
	{
		return "User [userid=" + userid + ", username=" + username + "]";
	}
}
