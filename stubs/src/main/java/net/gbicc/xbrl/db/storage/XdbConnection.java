/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.db.storage;

/**
 * The settings of a JDBC connection: URL, driver class, user name and password.
 */
public class XdbConnection {
	private String url;
	private String driverClass;
	private String userName;
	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
