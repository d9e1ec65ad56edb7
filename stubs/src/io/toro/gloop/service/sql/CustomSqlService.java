// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.sql;

import io.toro.gloop.service.AbstractGloopService;

/** A service backed by a custom SQL statement instead of steps (type "customSql"). */
public class CustomSqlService extends AbstractGloopService {

    public CustomSqlService() {
    }

    public CustomSqlService(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "customSql";
    }
}
