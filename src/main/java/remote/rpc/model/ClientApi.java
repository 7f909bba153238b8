/*
 * Creates a client from a Context and the shared ApiConstants.API, passing null as the third
 * superclass argument.
 */
package remote.rpc.model;

import android.content.Context;

public final class ClientApi extends com.norvoro.sodex.gms.common.api.e_2<Object> {
    public ClientApi(Context context) {
        super(context, ApiConstants.API, null, new com.norvoro.sodex.gms.common.api.internal.a_2());
    }
}
