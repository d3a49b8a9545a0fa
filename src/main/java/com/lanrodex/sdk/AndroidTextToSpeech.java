/*
 * Exposes the device's Android text-to-speech engine as a single shared instance. It lists the
 * installed offline voices and turns UTF-8 text into WAV bytes. ensureInitialized creates the
 * engine lazily and may wait on a latch that onTtsInit releases; onTtsInit also records the voices
 * in three index-aligned lists. synthesizeToWav reserves a pending utterance under mLock, has the
 * engine write a temporary WAV file in the cache directory, and waits for ProgressListener to
 * report that utterance through onUtteranceFinished. Failures come back as empty byte arrays.
 * cancel wakes any waiters and refuses further work until shutdown resets the state.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.lanrodex.sdk.jni.IAndroidTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class AndroidTextToSpeech extends IAndroidTextToSpeech {

    /** Status values of {@link #mInitStatus}. */
    private static final int INIT_PENDING = 0;
    private static final int INIT_READY = 1;
    private static final int INIT_FAILED = -1;

    private static final String TEMP_FILE_PREFIX = "lanrodex-tts-";

    /**
     * Holder-class idiom: the single instance is created when getInstance first touches this
     * class, and class initialization makes that creation thread-safe without locking.
     */
    private static final class AndroidTextToSpeechHolder {
        private static final AndroidTextToSpeech sInstance = new AndroidTextToSpeech();
    }

    /** A voice paired with the explicit locale it speaks, captured up front. */
    private static final class VoiceEntry {
        final Voice voice;
        final Locale locale;

        /**
         * The locale is normalized once here, so sorting and tag building in captureVoices all see
         * the same two-letter form.
         */
        VoiceEntry(Voice voice) {
            this.voice = voice;
            this.locale = normalize(voice.getLocale());
        }
    }

    /** Three-letter language and country codes mapped to their two-letter forms; built lazily. */
    private static Map<String, String> sIso3Languages;
    private static Map<String, String> sIso3Countries;

    // Guards the TTS engine and shared state below.
    private final Object mLock = new Object();
    // Serializes synthesis calls so one may own the engine's queue.
    private final Object mSynthLock = new Object();

    /**
     * Must be set through setContext before ensureInitialized; while it is null, initialization
     * reports INIT_FAILED.
     */
    private Context mContext;

    private TextToSpeech mTts;
    private volatile int mInitStatus = INIT_PENDING;

    // Countdown latch held while init is pending.
    private CountDownLatch mInitLatch;

    /**
     * Once set by cancel, ensureInitialized and synthesis refuse work until shutdown clears it.
     */
    private boolean mCancelled;

    // Valid voices, parallel by index; populated once the engine is ready.
    private List<Voice> mVoices = Collections.emptyList();
    private List<String> mVoiceNames = Collections.emptyList();
    private List<String> mVoiceTags = Collections.emptyList();

    /**
     * Identifies the one utterance a synthesis call is waiting for; callbacks for any other id are
     * ignored by onUtteranceFinished.
     */
    private String mPendingUtteranceId;
    private CountDownLatch mPendingLatch;
    private boolean mPendingSucceeded;

    /**
     * Gives each utterance a distinct id and temp-file name within the process.
     */
    private final AtomicInteger mUtteranceCounter = new AtomicInteger();

    public static AndroidTextToSpeech getInstance() {
        return AndroidTextToSpeechHolder.sInstance;
    }

    /**
     * @param context A Context for getting services.
     */
    void setContext(Context context) {
        mContext = context;
    }

    @Override
    public int ensureInitialized(int timeoutMs) {
        CountDownLatch initLatch;
        // Creation and status setup happen under mLock, so concurrent callers share one engine and
        // one latch.
        synchronized (mLock) {
            if (mContext == null || mCancelled) {
                return INIT_FAILED;
            }
            if (mTts == null) {
                // Old WAV files from earlier engine sessions are removed only when a new engine is
                // about to be made.
                deleteLeftoverTempFiles();
                mInitStatus = INIT_PENDING;
                final CountDownLatch newLatch = mInitLatch = new CountDownLatch(1);
                TextToSpeech tts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        onTtsInit(status, newLatch);
                    }
                });
                // If onInit already ran on this thread inside the constructor, mTts was still null
                // then, so onTtsInit recorded INIT_FAILED; the just-built engine is released
                // instead of being kept.
                if (mInitStatus == INIT_FAILED) {
                    // Initialization failed synchronously; release the engine.
                    tts.shutdown();
                }
                else {
                    mTts = tts;
                }
            }
            initLatch = mInitLatch;
        }
        // Bound waiting so a missing or stalled engine cannot block indefinitely.
        if (mInitStatus == INIT_PENDING && timeoutMs > 0
                && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                initLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // After a timeout, or after cancel releases the latch, this can still be INIT_PENDING (0),
        // which synthesis treats like failure.
        return mInitStatus;
    }

    private void onTtsInit(int status, CountDownLatch initLatch) {
        synchronized (mLock) {
            // Latches are compared by identity: after shutdown nulls mInitLatch or a new pass
            // replaces it, a late callback from an older engine changes nothing.
            if (initLatch != mInitLatch) {
                // Stale notification: superseded by a later initialization pass.
                initLatch.countDown();
                return;
            }
            // A success status with mTts still null, as in a callback delivered during
            // construction, is treated as failure.
            if (status != TextToSpeech.SUCCESS || mTts == null) {
                Log.e("TextToSpeech initialization failed: " + status);
                mInitStatus = INIT_FAILED;
                if (mTts != null) {
                    mTts.shutdown();
                    mTts = null;
                }
            }
            else {
                // The listener and voice lists are in place before the status turns ready, so a
                // caller that sees INIT_READY can use both.
                mTts.setOnUtteranceProgressListener(new ProgressListener());
                captureVoices();
                mInitStatus = INIT_READY;
            }
        }
        initLatch.countDown();
    }

    /**
     * Builds three lists where position i gives the voice, its English display name and its
     * language tag. Example: voices a and b for en-US and one for fr-FR give names "English
     * (United States) 1", "English (United States) 2" and "French (France)", with tags "en-US",
     * "en-US" and "fr-FR".
     */
    private void captureVoices() {
        List<VoiceEntry> collected = new ArrayList<>();
        Set<Voice> voices = mTts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                Set<String> features = voice.getFeatures();
                boolean notInstalled = features != null && features.contains(
                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
                if (voice.isNetworkConnectionRequired() || notInstalled) {
                    // Skip voices that need the network or are not installed.
                    continue;
                }
                if (voice.getLocale() == null) {
                    continue;
                }
                collected.add(new VoiceEntry(voice));
            }
        }
        // Sort by language tag so voices of one locale are adjacent, with
        // voice name as a tiebreak to keep the order deterministic.
        Collections.sort(collected, new Comparator<VoiceEntry>() {
            @Override
            public int compare(VoiceEntry a, VoiceEntry b) {
                int tagOrder = a.locale.toLanguageTag()
                    .compareTo(b.locale.toLanguageTag());
                if (tagOrder != 0) {
                    return tagOrder;
                }
                return a.voice.getName().compareTo(b.voice.getName());
            }
        });
        // Count voices per language tag to know which names need ordinals.
        Map<String, Integer> totalPerTag = new HashMap<>();
        for (VoiceEntry entry : collected) {
            String tag = entry.locale.toLanguageTag();
            Integer count = totalPerTag.get(tag);
            totalPerTag.put(tag, count == null ? 1 : count + 1);
        }
        Map<String, Integer> indexPerTag = new HashMap<>();
        List<Voice> voiceList = new ArrayList<>(collected.size());
        List<String> nameList = new ArrayList<>(collected.size());
        List<String> tagList = new ArrayList<>(collected.size());
        for (VoiceEntry entry : collected) {
            String tag = entry.locale.toLanguageTag();
            Integer seen = indexPerTag.get(tag);
            int ordinal = seen == null ? 1 : seen + 1;
            indexPerTag.put(tag, ordinal);
            String displayName = entry.locale.getDisplayName(Locale.US);
            voiceList.add(entry.voice);
            // A tag with only one voice keeps the plain display name without an ordinal.
            if (totalPerTag.get(tag) > 1) {
                displayName += " " + ordinal;
            }
            nameList.add(displayName);
            tagList.add(tag);
        }
        // New lists replace the old ones instead of being changed in place, so readers that
        // grabbed a list reference keep a consistent snapshot.
        mVoices = voiceList;
        mVoiceNames = nameList;
        mVoiceTags = tagList;
    }

    /**
     * Normalizes defective locales as follows:
     * <ul><li>Promote three-letter languages and countries to their two-letter equivalent
     *          </li></ul>
     */
    private static synchronized Locale normalize(Locale locale) {
        // The lookup tables are built on first use; the method is synchronized so only one thread
        // builds them. Example: a locale with language "eng" and country "USA" becomes "en" and
        // "US", and its variant is kept.
        if (sIso3Languages == null) {
            sIso3Languages = new HashMap<>();
            for (String language : Locale.getISOLanguages()) {
                try {
                    sIso3Languages.put(new Locale(language).getISO3Language(), language);
                }
                catch (MissingResourceException e) {
                    // No three-letter code for this language; skip.
                }
            }
            sIso3Countries = new HashMap<>();
            for (String country : Locale.getISOCountries()) {
                try {
                    sIso3Countries.put(new Locale("", country).getISO3Country(), country);
                }
                catch (MissingResourceException e) {
                    // No three-letter code for this country; skip.
                }
            }
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        String promotedLanguage = (language.length() == 3) ? sIso3Languages.get(language) : null;
        // The country is upper-cased because the table keys are upper-case three-letter codes.
        String promotedCountry = (country.length() == 3)
            ? sIso3Countries.get(country.toUpperCase(Locale.US)) : null;
        // Two-letter codes, and three-letter codes with no mapping, leave the locale unchanged.
        if (promotedLanguage == null && promotedCountry == null) {
            return locale;
        }
        return new Locale((promotedLanguage != null) ? promotedLanguage : language,
            (promotedCountry != null) ? promotedCountry : country, locale.getVariant());
    }

    @Override
    public int getVoiceCount() {
        return mVoices.size();
    }

    @Override
    public byte[] getVoiceName(int index) {
        // The list field is read once into a local, so the bounds check and the get use the same
        // list even if shutdown or a new init swaps the field. Out-of-range indexes yield an empty
        // array.
        List<String> names = mVoiceNames;
        if (index >= 0 && index < names.size()) {
            return names.get(index).getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    @Override
    public byte[] getVoiceLanguage(int index) {
        List<String> tags = mVoiceTags;
        if (index >= 0 && index < tags.size()) {
            return tags.get(index).getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    @Override
    public byte[] synthesizeToWav(int index, byte[] text, int timeoutMs) {
        // Only one synthesis at a time may use the engine, since the pending-utterance fields
        // describe a single utterance.
        synchronized (mSynthLock) {
            return synthesizeToWavSerialized(index, text, timeoutMs);
        }
    }

    private byte[] synthesizeToWavSerialized(int index, byte[] text, int timeoutMs) {
        // The same timeout bounds the engine wait here and the utterance wait later, so the total
        // time can reach about twice timeoutMs.
        if (ensureInitialized(timeoutMs) != INIT_READY) {
            return new byte[0];
        }
        String utteranceId = TEMP_FILE_PREFIX + mUtteranceCounter.incrementAndGet();
        File wavFile = new File(mContext.getCacheDir(), utteranceId + ".wav");
        CountDownLatch latch = new CountDownLatch(1);
        boolean succeeded = false;
        synchronized (mLock) {
            if (mCancelled || mTts == null || index < 0 || index >= mVoices.size()) {
                return new byte[0];
            }
            // The pending fields are set before synthesizeToFile, so a completion callback that
            // arrives at once still finds its utterance id.
            mPendingUtteranceId = utteranceId;
            mPendingLatch = latch;
            mPendingSucceeded = false;

            if (mTts.setVoice(mVoices.get(index)) != TextToSpeech.SUCCESS) {
                Log.e("TextToSpeech.setVoice failed for " + mVoices.get(index).getName());
                return new byte[0];
            }

            String textString = new String(text, StandardCharsets.UTF_8);
            if (mTts.synthesizeToFile(textString, new Bundle(), wavFile, utteranceId)
                    != TextToSpeech.SUCCESS) {
                Log.e("TextToSpeech.synthesizeToFile failed");
                return new byte[0];
            }
        }
        // Wait for the utterance to finish, bounded by the timeout.
        boolean finished = false;
        try {
            // A zero or negative timeout counts as finished only if the utterance already
            // completed.
            finished = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Clearing the pending id makes any later callback for this utterance a no-op. On timeout,
        // stop() stops the utterance that is still running.
        synchronized (mLock) {
            succeeded = finished && mPendingSucceeded;
            mPendingUtteranceId = null;
            mPendingLatch = null;
            if (!finished && mTts != null) {
                // Release the engine's queue for the next utterance.
                Log.e("TextToSpeech.synthesizeToFile timed out after " + timeoutMs + " ms");
                mTts.stop();
            }
        }
        try {
            // The finally block deletes the temp file on both the success and failure paths,
            // including when readFile fails.
            return succeeded ? readFile(wavFile) : new byte[0];
        }
        finally {
            if (wavFile.exists() && !wavFile.delete()) {
                Log.e("Could not delete " + wavFile);
            }
        }
    }

    @Override
    public void cancel() {
        // Holding mLock keeps this from interleaving with the pending-state setup in synthesis and
        // with onTtsInit.
        synchronized (mLock) {
            mCancelled = true;
            if (mTts != null) {
                mTts.stop();
            }
            if (mInitLatch != null) {
                mInitLatch.countDown();  // Unblock ensureInitialized().
            }
            // The waiting synthesis wakes with failure and returns an empty array.
            finishPending(false);  // Unblock a pending synthesis.
        }
    }

    @Override
    public void shutdown() {
        // Resets to the state before first init, so the next ensureInitialized builds a fresh
        // engine and recaptures voices.
        synchronized (mLock) {
            if (mTts != null) {
                mTts.stop();
                mTts.shutdown();
                mTts = null;
            }
            if (mInitLatch != null) {
                mInitLatch.countDown();
                // With the latch nulled, a late onInit from the engine just shut down fails the
                // identity check in onTtsInit and is dropped.
                mInitLatch = null;
            }
            finishPending(false);
            mInitStatus = INIT_PENDING;
            mVoices = Collections.emptyList();
            mVoiceNames = Collections.emptyList();
            mVoiceTags = Collections.emptyList();
            mCancelled = false;
        }
    }

    /** Call with {@link #mLock} held. */
    private void finishPending(boolean succeeded) {
        // The waiting thread, not this method, clears the pending fields, after it reads
        // mPendingSucceeded.
        if (mPendingLatch != null) {
            mPendingSucceeded = succeeded;
            mPendingLatch.countDown();
        }
    }

    private void onUtteranceFinished(String utteranceId, boolean succeeded) {
        synchronized (mLock) {
            if (utteranceId != null && utteranceId.equals(mPendingUtteranceId)) {
                finishPending(succeeded);
            }
        }
    }

    private void deleteLeftoverTempFiles() {
        // Only files that match both the utterance-id prefix and the .wav suffix are removed, so
        // other cache files stay.
        File[] files = mContext.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(TEMP_FILE_PREFIX)
                        && file.getName().endsWith(".wav")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Every terminal callback (done, either error form, or stop) ends the matching pending wait;
     * only onDone counts as success.
     */
    private final class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            // No action required.
        }

        @Override
        public void onDone(String utteranceId) {
            onUtteranceFinished(utteranceId, true);
        }

        @Override
        @Deprecated
        public void onError(String utteranceId) {
            onUtteranceFinished(utteranceId, false);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Log.e("TextToSpeech synthesis error " + errorCode);
            onUtteranceFinished(utteranceId, false);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            onUtteranceFinished(utteranceId, false);
        }
    }

    private static byte[] readFile(File file) {
        // The size is taken once up front; a read that ends before it is reached returns an empty
        // array, not a partial buffer.
        int size = (int)file.length();
        byte[] bytes = new byte[size];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int offset = 0;
            while (offset < size) {
                int bytesRead = inputStream.read(bytes, offset, size - offset);
                if (bytesRead < 0) {
                    break;
                }
                offset += bytesRead;
            }
            if (offset != size) {
                return new byte[0];
            }
        }
        catch (IOException e) {
            Log.e(e);
            return new byte[0];
        }
        finally {
            Utils.close(inputStream);
        }
        return bytes;
    }
}
