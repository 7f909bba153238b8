/*
 * Task that produces ResultData and creates its StatusCallback with a reference to itself.
 */
package remote.rpc.model;

abstract class ClientTask extends ApiCallTask<ResultData> {
    protected StatusHandle statusCallback = new StatusCallback(this);

    public ClientTask(com.norvoro.sodex.gms.common.api.f_2 client) {
        super(client);
    }
}
