// Stand-in for the Cosmic platform's permission service: grants, unless a row of bos_deniedperm (user, app, entity,
// permitem) takes the permission from the user.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

import host.DataStore;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return DataStore.query("bos_deniedperm", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)).isEmpty();
    }
}
