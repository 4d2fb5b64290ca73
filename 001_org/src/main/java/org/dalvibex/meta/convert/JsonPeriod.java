/*
 * Jackson binding for one element of a template's "periods" array. The JSON keys name, date, alias
 * and comment map to the fields of the same names. The date stays an unparsed string. A key that
 * is absent leaves its field null, including the Integer alias.
 */
package org.dalvibex.meta.convert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JsonPeriod {
    @JsonProperty("name")
    private String name;
    @JsonProperty("date")
    private String date;
    @JsonProperty("alias")
    private Integer alias;
    @JsonProperty("comment")
    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getAlias() {
        return alias;
    }

    public void setAlias(Integer alias) {
        this.alias = alias;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
