/*
 * Plain holder for database connection settings (driver class name, URL, user name and password),
 * each stored and returned unchanged by its getter and setter; the URL accessors are named
 * getDBUrl and setDBUrl while the field is dbUrl.
 */
package org.dalvibex.word.template;

public class ConfigConnection {

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getDBUrl() {
        return dbUrl;
    }

    public void setDBUrl(String DBUrl) {
        this.dbUrl = DBUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    private String driverClassName;

    private String dbUrl;

    private String userName;

    private String passWord;

}
