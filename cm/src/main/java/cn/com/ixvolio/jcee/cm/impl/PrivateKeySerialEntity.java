/*
 * Extends the private-key record with a serial string. The copy constructor takes id, value and
 * status from an existing entity, applies a last-update time and attaches the serial.
 */
package cn.com.ixvolio.jcee.cm.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrivateKeySerialEntity extends PrivateKeyEntity {
    private String serial;

    protected PrivateKeySerialEntity(String id, String value) {
        super(id, value);
    }

    protected PrivateKeySerialEntity(String id, String value, int status) {
        super(id, value, status);
    }

    protected PrivateKeySerialEntity(PrivateKeyEntity pkEntity, String serial, String lastUpdateTime) {
        super(pkEntity.getId(), pkEntity.getValue(), pkEntity.getStatus());
        // Passing null here stamps the current time instead, because setLastUpdateTime replaces
        // null with now.
        this.setLastUpdateTime(lastUpdateTime);
        this.serial = serial;
    }

    private String format(Date date) {
        SimpleDateFormat formator = new SimpleDateFormat("yyyyMMddHHmmssS");

        return formator.format(date);
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
