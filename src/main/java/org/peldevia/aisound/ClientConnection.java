/*
 * Tracks one client binder tied to a ClientRecord and its channel, with an id taken by
 * incrementing the service's counter, so the first is 1. When the client's process dies,
 * binderDied hands it to releaseConnection, which ignores a connection already released.
 */
package org.peldevia.aisound;

import android.os.IBinder;

public final class ClientConnection implements IBinder.DeathRecipient {
    public final int connectionId;
    public final int uid;
    public final SunshineTtsService service;
    public final IBinder binder;
    public final ClientRecord clientRecord;
    public final ChannelBinding channel;
    public volatile boolean retired;
    public volatile boolean released;

    public ClientConnection(SunshineTtsService service, IBinder binder, ClientRecord clientRecord) {
        this.service = service;
        this.binder = binder;
        this.clientRecord = clientRecord;
        this.uid = clientRecord.uid;
        this.channel = clientRecord.channel;
        this.connectionId = ++service.connectionCount;
    }

    @Override
    public final void binderDied() {
        this.service.releaseConnection(this, "death");
    }
}
