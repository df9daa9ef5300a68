/*
 * Holds one stored private-key record: an id, its value string, an integer status that defaults to
 * 1 when not given, and a last-update time that no constructor sets and that starts null.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.util.Date;

public class PrivateKeyEntity {
    private String id;
    private String value;
    private int status;
    private String lastUpdateTime;

    protected PrivateKeyEntity(String id, String value) {
        this.id = id;
        this.value = value;
        this.status = 1;
    }

    protected PrivateKeyEntity(String id, String value, int status) {
        this(id, value);
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String time) {
        // A null time is replaced with the current time formatted by DateFormatUtil, so after this
        // call the field is never null.
        if (time == null) {
            time = DateFormatUtil.format(new Date());
        }
        lastUpdateTime = time;
    }
}
