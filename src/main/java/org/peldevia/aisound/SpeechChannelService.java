/*
 * Five channel services that share SunshineTtsServiceBase and differ only in the fixed index each
 * returns from getChannelIndex. The base class uses that number to know which slot it serves.
 */
package org.peldevia.aisound;

/** The five channel services; the position in SunshineTtsService.channelClasses is the index. */
public final class SpeechChannelService {
    /**
     * The private constructor keeps the outer class from being created outside itself.
     */
    private SpeechChannelService() {}

    public static final class Primary extends SunshineTtsServiceBase {
        @Override public int getChannelIndex() { return 0; }
    }

    public static final class Secondary extends SunshineTtsServiceBase {
        @Override public int getChannelIndex() { return 1; }
    }

    public static final class Third extends SunshineTtsServiceBase {
        @Override public int getChannelIndex() { return 2; }
    }

    public static final class Fourth extends SunshineTtsServiceBase {
        @Override public int getChannelIndex() { return 3; }
    }

    public static final class Fifth extends SunshineTtsServiceBase {
        @Override public int getChannelIndex() { return 4; }
    }
}
