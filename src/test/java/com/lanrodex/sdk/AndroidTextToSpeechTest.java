/*
 * Robolectric tests for the AndroidTextToSpeech singleton, with ShadowTextToSpeech standing in for
 * the device engine: each test registers voices on the shadow, then ready() starts the engine and
 * answers onInit, and the test checks the voice list, WAV synthesis or the cancel and shutdown
 * cycle. The instance is shared by all tests, so @Before gives it the application context and
 * @After shuts it down, which lets the next test build a fresh engine.
 */
package com.lanrodex.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AndroidTextToSpeechTest {
    /**
     * The same instance serves every test; only reset() clears what one test leaves for the next.
     */
    private final AndroidTextToSpeech tts = AndroidTextToSpeech.getInstance();

    @Before
    public void start() {
        tts.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() {
        tts.shutdown();
    }

    /**
     * An empty feature set makes an installed voice; KEY_FEATURE_NOT_INSTALLED makes one the
     * listing test expects to be dropped.
     */
    private static void voice(String name, Locale locale, boolean network, String... features) {
        ShadowTextToSpeech.addVoice(new Voice(name, locale, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, network, Set.of(features)));
    }

    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** Starts the engine as the SDK does, the host answering onInit with SUCCESS. */
    private void ready() {
        // The tests run on the main thread, so the first call must return 0 (pending) at once
        // despite its 10 s timeout; the 2 s bound checks that it did not wait.
        long t = System.nanoTime();
        assertEquals(0, tts.ensureInitialized(10_000));
        assertTrue("waited on the main thread", System.nanoTime() - t < 2_000_000_000L);
        // Only after the engine reports SUCCESS does ensureInitialized return 1.
        shadowOf(engine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, tts.ensureInitialized(10_000));
    }

    private String name(int i) {
        return new String(tts.getVoiceName(i), UTF_8);
    }

    private String tag(int i) {
        return new String(tts.getVoiceLanguage(i), UTF_8);
    }

    @Test
    public void listsUsableVoicesSortedByTagWithOrdinals() {
        // Of five voices, the network-only "online" and the not-installed "missing" are expected
        // to be left out, leaving 3; the ISO-3 locales "eng"/"usa" and "deu"/"DEU" are expected to
        // come back as two-letter tags.
        voice("b", new Locale("eng", "usa"), false);
        voice("online", Locale.FRANCE, true);
        voice("de", new Locale("deu", "DEU"), false);
        voice("missing", Locale.ITALY, false, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        voice("a", Locale.US, false);
        ready();
        assertEquals(3, tts.getVoiceCount());
        // Sorted by tag, de-DE comes before en-US, and the two en-US voices get the ordinals 1 and
        // 2 in their names.
        assertEquals("German (Germany)", name(0));
        assertEquals("de-DE", tag(0));
        assertEquals("English (United States) 1", name(1));
        assertEquals("English (United States) 2", name(2));
        assertEquals("en-US", tag(1));
        assertEquals("en-US", tag(2));
        // Index 3 equals the count and -1 is below zero, so both give empty arrays.
        assertEquals(0, tts.getVoiceName(3).length);
        assertEquals(0, tts.getVoiceLanguage(-1).length);
    }

    @Test
    public void synthesizesTheEnginesBytesAndDeletesTheFile() {
        voice("b", Locale.US, false);
        voice("a", Locale.GERMANY, false);
        ready();
        shadowOf(engine()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        byte[] wav = tts.synthesizeToWav(1, "Grüß dich".getBytes(UTF_8), 5000);
        // The bytes are what the shadow engine wrote to the temp file: the text followed by a
        // newline.
        assertEquals("Grüß dich\n", new String(wav, UTF_8));
        assertEquals("b", shadowOf(engine()).getCurrentVoice().getName());
        assertFalse(shadowOf(engine()).getLastSynthesizeToFile().exists());
        // 2 equals the count and -1 is negative, so neither names a voice and both give no bytes.
        assertEquals(0, tts.synthesizeToWav(2, "x".getBytes(UTF_8), 5000).length);
        assertEquals(0, tts.synthesizeToWav(-1, "x".getBytes(UTF_8), 5000).length);
        // When the engine fails, the result is empty and the temp file is still removed.
        shadowOf(engine()).simulateSynthesizeToFileResult(TextToSpeech.ERROR_OUTPUT);
        assertEquals(0, tts.synthesizeToWav(0, "x".getBytes(UTF_8), 5000).length);
        assertFalse(shadowOf(engine()).getLastSynthesizeToFile().exists());
    }

    @Test
    public void cancelFailsUntilShutdownThenANewEngineStarts() {
        voice("a", Locale.US, false);
        ready();
        TextToSpeech first = engine();
        tts.cancel();
        // After cancel, ensureInitialized gives -1 and synthesis gives nothing until shutdown.
        assertEquals(-1, tts.ensureInitialized(0));
        assertEquals(0, tts.synthesizeToWav(0, "x".getBytes(UTF_8), 0).length);
        tts.shutdown();
        // shutdown must shut down the old engine; the next ready() then has to build a new one,
        // which lists the registered voice again.
        assertTrue(shadowOf(first).isShutdown());
        ready();
        assertNotSame(first, engine());
        assertEquals(1, tts.getVoiceCount());
    }
}
