/*
 * Pairs a client uid with its channel binding; uid and channel are fixed at construction, while
 * connectionCount starts at zero and is changed by callers.
 */
package org.peldevia.aisound;

/**
 * One client app (by uid) and the channel it is routed to. connectionCount counts its live client
 * binders; the channel's reference is dropped when it reaches 0.
 */
public final class ClientRecord {
    public final int uid;
    public final ChannelBinding channel;
    public int connectionCount;

    public ClientRecord(int uid, ChannelBinding channel) {
        this.uid = uid;
        this.channel = channel;
    }
}
