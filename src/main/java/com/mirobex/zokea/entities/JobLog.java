/*
 * Stores one job run as a Sugar ORM record and formats it as a single log line.
 */
package com.mirobex.zokea.entities;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JobLog extends SugarRecord implements Serializable {
    public String result;
    public Date execution;
    public Date endExecution;
    public String tag;
    public String service;


    /**
     * One formatter shared by all instances; it prints the day first, down to the minute.
     */
    static DateFormat dfFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    public String toString() {
        // The service ({4}) is printed next to the tag. execution must be set, while a missing end
        // time prints "null".
        return MessageFormat.format(
            "[{0}-{4}] init:{1} end:{2} result:{3}",
            tag,
            dfFecha.format(execution),
            (endExecution != null ? dfFecha.format(endExecution) : "null"),
            result, service
        );
    }
}
