/*
 * Forwards every ITextToSpeechService call from apps to one channel service's binder. A
 * RemoteException along the way becomes a logged error and a fixed answer, ERROR or null.
 * Per-client calls go through connection(), which finds or creates a ClientConnection under the
 * connectionsByBinder monitor and shares one ClientRecord, and so one channel, among all binders
 * of a calling uid. Speech and file requests pass their params through service.defaults.resolve
 * first. isSpeaking asks every channel that already has a binder, and a null setCallback ends with
 * the connection being released.
 */
package org.peldevia.aisound;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.List;

/**
 * The front binder that apps' TextToSpeech clients call. Calls that carry the client's binder go
 * to that client's channel; the others go to the fallback channel, slot 0.
 */
public final class TtsBinder extends ITextToSpeechService.Stub {
    /**
     * The routing tables, channel array and defaults that every call here reads; EngineTest
     * reaches them through this field.
     */
    public final SunshineTtsService service;

    public TtsBinder(SunshineTtsService service) {
        this.service = service;
    }

    /** The caller's connection; the first call from a client binder routes it onto a channel. */
    public final ClientConnection connection(IBinder caller) throws RemoteException {
        // The whole lookup and creation runs under this monitor, the same one isSpeaking takes to
        // copy the channel array, so two first calls from one binder cannot both create a
        // connection.
        synchronized (service.connectionsByBinder) {
            ClientConnection connection = service.connectionsByBinder.get(caller);
            if (connection != null) return connection;
            // Read inside the incoming call, so this is the uid of the app making it; a second
            // binder from the same app lands on the same record.
            int uid = Binder.getCallingUid();
            ClientRecord record = service.connectionsByUid.get(uid);
            if (record == null) {
                // A new uid gets a channel from selectChannel and takes exactly one reference on
                // it; later binders of that uid raise connectionCount instead. refCount therefore
                // counts uids, not binders: two binders of uid 10001 leave refCount at 1.
                record = new ClientRecord(uid, service.selectChannel());
                record.channel.refCount++;
                service.connectionsByUid.put(uid, record);
            }
            connection = new ClientConnection(service, caller, record);
            record.connectionCount++;
            service.connectionsByBinder.put(caller, connection);
            // Registered after both maps are filled, so a death notice finds the connection
            // already in them.
            caller.linkToDeath(connection, 0);
            Diagnostics.logInfo(service, SunshineTtsService.ROUTING_LOG_TAG, "connect connection="
                    + connection.connectionId + " uid=" + uid + " channel=" + record.channel.channelIndex);
            return connection;
        }
    }

    private ITextToSpeechService channel(IBinder caller) throws RemoteException {
        // awaitBinder can block. With no channel service installed, the test sees speak answer
        // ERROR only after at least 4.5 seconds.
        return ITextToSpeechService.Stub.asInterface(connection(caller).channel.awaitBinder());
    }

    private ITextToSpeechService fallback() throws RemoteException {
        return ITextToSpeechService.Stub.asInterface(service.fallbackChannel().awaitBinder());
    }

    /**
     * Logs under the routing tag and hands back the answer the caller picked, which keeps each
     * override's catch to one line.
     */
    private <T> T failed(RemoteException failure, T answer) {
        Diagnostics.logError(service, SunshineTtsService.ROUTING_LOG_TAG, "Channel call failed", failure);
        return answer;
    }

    @Override
    public int speak(IBinder caller, CharSequence text, int queueMode, Bundle params, String utteranceId) {
        try {
            // The params are resolved against the stored defaults before they reach the channel;
            // whether stored or requested values win is decided inside resolve.
            return channel(caller).speak(caller, text, queueMode, service.defaults.resolve(params, true), utteranceId);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public int synthesizeToFileDescriptor(IBinder caller, CharSequence text, ParcelFileDescriptor fileDescriptor,
                                          Bundle params, String utteranceId) {
        try {
            return channel(caller).synthesizeToFileDescriptor(
                    caller, text, fileDescriptor, service.defaults.resolve(params, true), utteranceId);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public int playAudio(IBinder caller, Uri audioUri, int queueMode, Bundle params, String utteranceId) {
        try {
            // Unlike speak and synthesizeToFileDescriptor, playAudio forwards the params without
            // resolving them.
            return channel(caller).playAudio(caller, audioUri, queueMode, params, utteranceId);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public int playSilence(IBinder caller, long duration, int queueMode, String utteranceId) {
        try {
            return channel(caller).playSilence(caller, duration, queueMode, utteranceId);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    /** True when any channel that already has a binder is speaking; no channel is bound for this. */
    @Override
    public boolean isSpeaking() {
        ChannelBinding[] snapshot;
        synchronized (service.connectionsByBinder) {
            // The array is copied under the lock and the binder calls are made outside it, so a
            // slow channel cannot hold up connection() for other clients. Slots can be null after
            // a channel is retired.
            snapshot = service.channels.clone();
        }
        for (ChannelBinding channel : snapshot) {
            IBinder binder = channel == null ? null : channel.binder;
            if (binder == null) continue;
            try {
                if (ITextToSpeechService.Stub.asInterface(binder).isSpeaking()) return true;
            } catch (RemoteException failure) {
                // A failing channel is logged and skipped, and the loop goes on to ask the rest.
                failed(failure, false);
            }
        }
        return false;
    }

    @Override
    public int stop(IBinder caller) {
        try {
            return channel(caller).stop(caller);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public String[] getLanguage() {
        try {
            // These queries create no connection and select no channel, so they never change
            // routing or reference counts.
            return fallback().getLanguage();
        } catch (RemoteException failure) {
            return failed(failure, null);
        }
    }

    @Override
    public String[] getClientDefaultLanguage() {
        try {
            return fallback().getClientDefaultLanguage();
        } catch (RemoteException failure) {
            return failed(failure, null);
        }
    }

    @Override
    public int isLanguageAvailable(String language, String country, String variant) {
        try {
            return fallback().isLanguageAvailable(language, country, variant);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public String[] getFeaturesForLanguage(String language, String country, String variant) {
        try {
            return fallback().getFeaturesForLanguage(language, country, variant);
        } catch (RemoteException failure) {
            return failed(failure, null);
        }
    }

    @Override
    public int loadLanguage(IBinder caller, String language, String country, String variant) {
        try {
            return channel(caller).loadLanguage(caller, language, country, variant);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    /** A null callback is the client's shutdown: it is forwarded, then the connection released. */
    @Override
    public void setCallback(IBinder caller, ITextToSpeechCallback callback) {
        // This stays null if connection() itself threw, and then there is nothing to release
        // below.
        ClientConnection connection = null;
        try {
            connection = connection(caller);
            ITextToSpeechService.Stub.asInterface(connection.channel.awaitBinder()).setCallback(caller, callback);
        } catch (RemoteException failure) {
            failed(failure, null);
        }
        // This runs even when the forwarded call failed, so a client shutting down with an
        // unreachable channel still frees its route. After setCallback(a1, null), EngineTest sees
        // refCount 0 and both maps empty.
        if (callback == null && connection != null) service.releaseConnection(connection, "shutdown");
    }

    @Override
    public List<Voice> getVoices() {
        try {
            return fallback().getVoices();
        } catch (RemoteException failure) {
            return failed(failure, null);
        }
    }

    @Override
    public int loadVoice(IBinder caller, String voiceName) {
        try {
            return channel(caller).loadVoice(caller, voiceName);
        } catch (RemoteException failure) {
            return failed(failure, TextToSpeech.ERROR);
        }
    }

    @Override
    public String getDefaultVoiceNameFor(String language, String country, String variant) {
        try {
            return fallback().getDefaultVoiceNameFor(language, country, variant);
        } catch (RemoteException failure) {
            return failed(failure, null);
        }
    }
}
