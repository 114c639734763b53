/*
 * Uses reflection to put recording or playback wrappers into the execution chain of an Apache
 * HttpClient. Each method scans every field of the object's class and its superclasses for one
 * typed as a ClientExecChain, reads it, and swaps in a wrapper unless one is already there, so
 * repeated calls return the same wrapper.
 */
package com.jalnevio.recordo.httpmock.http.apache;

import com.jalnevio.recordo.RecordoError;

import java.lang.reflect.Field;
import java.util.Optional;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.impl.execchain.MainClientExec;

public final class ApacheclientAttachUtils {

    private ApacheclientAttachUtils() {
    }

    public static RecordExecChain attachRecordExecChain(final HttpClient httpClient) {
        try {
            // If several fields match, findAny does not define which one is used.
            final Optional<Field> optionalField = FieldUtils.getAllFieldsList(httpClient.getClass())
                    .stream()
                    .filter(f -> ClientExecChain.class.isAssignableFrom(f.getType()))
                    .findAny();

            if (optionalField.isPresent()) {
                final Field field = optionalField.get();
                field.setAccessible(true);
                final Object execChain = field.get(httpClient);
                // An existing wrapper is returned as is, so the chain is never wrapped twice.
                if (RecordExecChain.class.isAssignableFrom(execChain.getClass())) {
                    return (RecordExecChain) execChain;
                }
                final RecordExecChain recordExecChain = new RecordExecChain((ClientExecChain) execChain);
                field.set(httpClient, recordExecChain);
                return recordExecChain;
            }

            // Null means the client has no ClientExecChain field to wrap.
            return null;

        } catch (IllegalAccessException e) {
            // Reflection access failures are rethrown as the library's unchecked error.
            throw new RecordoError(e);
        }
    }

    /**
     * Playback wraps only the innermost MainClientExec, so the outer chain steps still run before
     * the wrapper is reached.
     */
    public static PlaybackExecChain attachPlaybackExecChain(final Object object) {
        try {
            final Optional<Field> optionalField = FieldUtils.getAllFieldsList(object.getClass())
                    .stream()
                    .filter(f -> ClientExecChain.class.isAssignableFrom(f.getType()))
                    .findAny();

            if (optionalField.isPresent()) {
                final Field field = optionalField.get();
                field.setAccessible(true);
                final Object execChain = field.get(object);
                if (PlaybackExecChain.class.isAssignableFrom(execChain.getClass())) {
                    return (PlaybackExecChain) execChain;
                }
                // Any other chain type is treated as a wrapper and searched in turn.
                if (MainClientExec.class.isAssignableFrom(execChain.getClass())) {
                    final PlaybackExecChain playbackExecChain = new PlaybackExecChain((MainClientExec) execChain);
                    field.set(object, playbackExecChain);
                    return playbackExecChain;
                }
                // Descend through wrapping exec chains until the MainClientExec is reached
                return attachPlaybackExecChain(execChain);
            }

            // Null is also returned when a nested chain has no ClientExecChain field.
            return null;

        } catch (IllegalAccessException e) {
            throw new RecordoError(e);
        }
    }
}
