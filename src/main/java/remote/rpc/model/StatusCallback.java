/*
 * Turns the DataEventBuffer from a status result into a DataResult and passes it to the owning
 * ClientTask through a(...).
 */
package remote.rpc.model;

import com.norvoro.sodex.gms.common.api.Status;

final class StatusCallback extends ResultCallbackBase {
    private final ClientTask owner;

    StatusCallback(ClientTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatusResult(Status status, DataEventBuffer buffer) {
        // Only status codes 6502 and 6507 carry the buffer's timestamp into the result; every
        // other code gets -1 from the three-argument constructor.
        if (buffer.getStatusCode() != 6502 && buffer.getStatusCode() != 6507) {
            this.owner.a(new DataResult(ResultUtils.toStatus(buffer.getStatusCode()), ResultUtils.buildDataMap(buffer), ResultUtils.buildPayloads(buffer)));
        } else {
            this.owner.a(new DataResult(ResultUtils.toStatus(buffer.getStatusCode()), ResultUtils.buildDataMap(buffer), buffer.getTimestamp(), ResultUtils.buildPayloads(buffer)));
        }

    }
}
