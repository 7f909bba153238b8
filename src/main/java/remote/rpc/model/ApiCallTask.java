/*
 * Base for calls run against a connected client: r() receives a client, casts it to
 * ClientConnection, and passes connection.D() as the Context and connection.J(), cast to
 * ClientHandle, to the subclass's doExecute.
 */
package remote.rpc.model;

import android.content.Context;
import android.os.RemoteException;

abstract class ApiCallTask<R extends com.norvoro.sodex.gms.common.api.k_2> extends com.norvoro.sodex.gms.common.api.internal.c_2 {
    public ApiCallTask(com.norvoro.sodex.gms.common.api.f_2 client) {
        super(ApiConstants.API, client);
    }

    @Override
    protected void r(com.norvoro.sodex.gms.common.api.a_2.b_2 client) throws RemoteException {
        com.norvoro.sodex.gms.common.internal.d_2 connection = (ClientConnection) client;
        this.doExecute(connection.D(), (ClientHandle) connection.J());
    }

    protected abstract void doExecute(Context ctx, ClientHandle handle) throws RemoteException;
}
