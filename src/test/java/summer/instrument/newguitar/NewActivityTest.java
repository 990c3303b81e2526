/*
 * Drives NewActivity under Robolectric through its touch, key and list-click handlers, then checks
 * the screen, saved preferences, written note files and played sounds. Launch helpers seed the
 * shared preferences before building the activity and then wait for the loading dialog to close.
 * idleUntil drains the main looper again and again while real time passes, so the app's own timers
 * and threads can move between checks. Each input helper idles the looper after dispatching, so
 * assertions see the handled result. A local HTTP server feeds a version page to the activity's
 * CheckThread for the update-alert tests.
 */
package summer.instrument.newguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewActivityTest {

    static NewActivity launch() {
        // setup() runs the activity through create, start, resume and visible. It returns while
        // the instrument sound may still be loading, so tests that need sound use launchReady or
        // waitForSound.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(NewActivity.class, intent).setup().get();
    }

    /** Starts on a saved song (genre, position in the genre), and waits until the instrument sound is loaded. */
    static NewActivity launchReady(int genre, int music) {
        // commit() writes at once, so the activity reads these keys on launch. genreNo is a genre
        // index and musicNo is a position within that genre, for example (2, 0) selects
        // Scarborough Fair.
        prefs(RuntimeEnvironment.getApplication()).edit()
                .putInt("genreNo", genre).putInt("musicNo", music).commit();
        NewActivity activity = launch();
        waitForSound();
        return activity;
    }

    static void waitForSound() {
        // Right after launch, the latest dialog is the loading progress dialog, whose message the
        // note-file test checks. Capturing it before idling keeps the wait on that dialog even if
        // another dialog opens later.
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
    }

    /** Idles the main looper while real time passes for the app's timers and threads. */
    static void idleUntil(BooleanSupplier done) {
        // This is a 20-second real-time budget. fail throws an AssertionError, which is what ends
        // the loop on a timeout.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Draining before testing means a condition met by already-posted work is seen in the
            // same pass. The 10 ms sleep gives the app's own threads real time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void touch(NewActivity activity, int id) {
        // Only an ACTION_DOWN at (0, 0) is sent, with no up or cancel after it, so this reaches
        // handlers that act on the press itself.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void key(NewActivity activity, int keyCode) {
        // Calls onKeyDown directly rather than dispatching the event, so only the activity's own
        // key handling runs. The volume test therefore shows that the activity itself changes the
        // stream volume.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(NewActivity activity, int listId, int position) {
        // performItemClick fires the list's item-click listener for that adapter position, as a
        // user tap would.
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(NewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(NewActivity activity, int id) {
        // Returns the resource id the drawable was inflated from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean visible(NewActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static List<String> items(NewActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> items = new ArrayList<String>();
        // Every adapter item is cast to String, so this works only on lists whose adapters hold
        // strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    static boolean played(NewActivity activity, String note) {
        // The private sPool field is read by reflection. Its shadow records every path it was
        // asked to play, for example "d5" is checked as <app dir>/d5.mid, the same file the note
        // writer creates.
        SoundPool pool = ReflectionHelpers.getField(activity, "sPool");
        return shadowOf(pool).wasPathPlayed(activity.getDir("", 0).getAbsolutePath() + File.separator + note + ".mid");
    }

    static SharedPreferences prefs(Context context) {
        // Mode 0 is MODE_PRIVATE. The file name must match the one the activity uses, or the
        // seeded values would not be seen.
        return context.getSharedPreferences("summer.instrument.newguitar", 0);
    }

    /** Presses play and waits through the count-down until the song plays its first step. */
    static List<Integer> playFromStart(NewActivity activity) {
        // Collects each distinct count-down image in the order first seen. Polling inside the idle
        // loop catches an image that shows for at least one pass. The loop returns once timing
        // passes 0, that is, once the first step has played.
        List<Integer> signs = new ArrayList<Integer>();
        touch(activity, R.id.btnPlay);
        idleUntil(() -> {
            if (visible(activity, R.id.readySign) && !signs.contains(image(activity, R.id.readySign))) signs.add(image(activity, R.id.readySign));
            return activity.timing > 0;
        });
        return signs;
    }

    @Test
    public void start() {
        NewActivity activity = launch();
        // With no saved preferences, the app starts on the first Classic song, the nylon guitar
        // and the standard-tuning fingerboard, and it creates the song database file.
        assertEquals("Minuet in G - C. Petzold", text(activity, R.id.btnSubject));
        assertEquals("Acoustic Nylon Guitar", text(activity, R.id.btnSource));
        assertEquals(R.drawable.tune_eadgbe, image(activity, R.id.fingerboard));
        assertTrue(new File("/data/data/summer.instrument.newguitar/databases/NewGuitar.db").length() > 0);
    }

    @Test
    public void initSoundWritesEveryNoteFileForTheProgram() throws Exception {
        NewActivity activity = launch();
        // The loading dialog must already be showing when launch() returns.
        assertEquals("Loading the instrument sound..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitForSound();
        File dir = activity.getDir("", 0);
        int files = 0;
        // Seven octaves of PITCHES give 84 files, which only adds up if PITCHES holds 12 names.
        // Each file must carry 24 at byte 59.
        for (int octave = 1; octave <= 7; octave++) {
            for (String pitch : NewActivity.PITCHES) {
                byte[] midi = Files.readAllBytes(new File(dir, pitch + octave + ".mid").toPath());
                assertEquals(24, midi[59]);
                files++;
            }
        }
        assertEquals(84, files);
    }

    @Test
    public void midiLoaderPatchesProgramAndRisingPitches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first argument, 73, must land at byte 59 of every file. Bytes 62 and 67 rise by one
        // per file from 16 at e1, so f1 holds 17 and ds7, the 84th file at index 83, holds 16 + 83
        // = 99.
        new MidiLoader(context).createMidiFiles(73, 1);
        File dir = context.getDir("", 0);
        byte[] first = Files.readAllBytes(new File(dir, "e1.mid").toPath());
        byte[] next = Files.readAllBytes(new File(dir, "f1.mid").toPath());
        byte[] last = Files.readAllBytes(new File(dir, "ds7.mid").toPath());
        assertEquals(73, first[59]);
        assertEquals(16, first[62]);
        assertEquals(16, first[67]);
        assertEquals(17, next[62]);
        assertEquals(16 + 83, last[67]);
    }

    @Test
    public void menuKeyAndTouchesOpenTheMenuAndBackClosesIt() {
        NewActivity activity = launch();
        // The menu key opens the tab with the songs panel. btnSource swaps in the instruments
        // panel, back hides the tab, its buttons and the panel, and btnSubject opens the songs
        // panel directly.
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(visible(activity, R.id.menuTab));
        assertTrue(visible(activity, R.id.musicPanel));
        touch(activity, R.id.btnSource);
        assertTrue(visible(activity, R.id.instPanel));
        assertFalse(visible(activity, R.id.musicPanel));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(activity, R.id.menuTab));
        assertFalse(visible(activity, R.id.menuBtn));
        assertFalse(visible(activity, R.id.instPanel));
        touch(activity, R.id.btnSubject);
        assertTrue(visible(activity, R.id.musicPanel));
    }

    @Test
    public void backFromTheMenuResumesAPausedSongOrStopsWhenAnotherWasChosen() {
        NewActivity activity = launchReady(0, 0);
        // One forward step leaves the song paused. Opening and closing the menu with no new choice
        // sets iState to 1 and shows the pause icon. Choosing another song before closing stops at
        // timing 0 instead.
        touch(activity, R.id.btnFwd);
        key(activity, KeyEvent.KEYCODE_MENU);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, activity.iState);
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));

        key(activity, KeyEvent.KEYCODE_MENU);
        click(activity, R.id.music, 1);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(0, activity.iState);
        assertEquals(0, activity.timing);
        assertEquals("Romance - Anonymous", text(activity, R.id.btnSubject));
    }

    @Test
    public void songsPanelListsGenresWithCountsAndEachGenresSongs() {
        NewActivity activity = launch();
        key(activity, KeyEvent.KEYCODE_MENU);
        // Bracketed numbers are song counts per genre in the seeded database. An empty genre (OST,
        // index 5) gives an empty song list.
        assertEquals(List.of("Classic [2]", "Semi Classic [1]", "Fingerstyle [1]", "Jazz [1]", "Pop [1]", "OST [0]", "Etude [1]", "Pieces [1]"),
                items(activity, R.id.genre));
        assertEquals(List.of("Minuet in G - C. Petzold", "Romance - Anonymous"), items(activity, R.id.music));
        click(activity, R.id.genre, 6);
        assertEquals(List.of("Arpeggio Study Op.1 No.1 - M. Giuliani"), items(activity, R.id.music));
        click(activity, R.id.genre, 5);
        assertEquals(List.of(), items(activity, R.id.music));
    }

    @Test
    public void choosingASongLoadsSavesShowsAndPreviewsIt() {
        NewActivity activity = launchReady(0, 0);
        // Choosing a song shows and saves its title and genre, then loads its fields: 22 steps,
        // tempo 400, tune 1, the first iSong2 entry 3 and the 13th fret entry 5. The preview must
        // play d5 and d3.
        touch(activity, R.id.btnSubject);
        click(activity, R.id.genre, 2);
        click(activity, R.id.music, 0);
        assertEquals("Scarborough Fair - Traditional", text(activity, R.id.btnSubject));
        assertEquals("Scarborough Fair - Traditional", prefs(activity).getString("musicName", ""));
        assertEquals(2, prefs(activity).getInt("genreNo", 0));
        assertEquals(22, activity.MY_LENGTH);
        assertEquals(400, activity.tempo);
        assertEquals(1, activity.MY_TUNE);
        assertEquals(3, (int) activity.iSong2.get(0));
        assertEquals(5, (int) activity.iFret.get(12));
        idleUntil(() -> played(activity, "d5") && played(activity, "d3"));

        // With POSITION cleared to NULL for music 2, choosing Romance still loads all 36 steps,
        // and its last fret entry reads 0.
        activity.dbHelper.getWritableDatabase().execSQL("UPDATE MUSIC_TAB SET POSITION = NULL WHERE MUSIC_ID = 2");
        click(activity, R.id.genre, 0);
        click(activity, R.id.music, 1);
        assertEquals(36, activity.MY_LENGTH);
        assertEquals(0, (int) activity.iFret.get(35));
    }

    @Test
    public void aSongChosenAfterLookingAtAnotherGenreIsSavedUnderItsOwnGenre() {
        NewActivity activity = launchReady(0, 0);
        key(activity, KeyEvent.KEYCODE_MENU);
        // Looking at the empty OST genre and backing out must not change the saved genre.
        // Reopening the menu shows the Classic list again, and a fresh launch shows Romance, so
        // the song was saved under genre 0, not 5.
        click(activity, R.id.genre, 5);
        key(activity, KeyEvent.KEYCODE_BACK);
        key(activity, KeyEvent.KEYCODE_MENU);
        click(activity, R.id.music, 1);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("Romance - Anonymous", text(launch(), R.id.btnSubject));
    }

    @Test
    public void instrumentsPanelSavesTheProgramAndRewritesTheNotes() throws Exception {
        NewActivity activity = launchReady(0, 0);
        touch(activity, R.id.btnSource);
        // The instruments panel has 16 groups, and group 9, Pipe, has eight instruments. Choosing
        // Flute saves the group name and program 73, then rewrites the notes, so after loading
        // e1.mid carries 73 at byte 59.
        assertEquals(16, items(activity, R.id.instgroup).size());
        assertEquals("Guitar", items(activity, R.id.instgroup).get(3));
        click(activity, R.id.instgroup, 9);
        assertEquals(List.of("Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina"),
                items(activity, R.id.instrument));
        click(activity, R.id.instrument, 1);
        assertEquals("Flute", text(activity, R.id.btnSource));
        assertEquals("Pipe", prefs(activity).getString("programGroup", ""));
        assertEquals(73, prefs(activity).getInt("programNo", 0));
        waitForSound();
        assertEquals(73, Files.readAllBytes(new File(activity.getDir("", 0), "e1.mid").toPath())[59]);
    }

    @Test
    public void aboutPanelShowsAlone() {
        NewActivity activity = launch();
        touch(activity, R.id.btnSubject);
        // The About item shows only aboutPanel, hiding the songs panel, and switches the tab image
        // to menu3.
        touch(activity, R.id.menu_3);
        assertTrue(visible(activity, R.id.aboutPanel));
        assertFalse(visible(activity, R.id.musicPanel));
        assertEquals(R.drawable.menu3, image(activity, R.id.menuTab));
    }

    @Test
    public void playCountsDownThenPlaysTheTabWithFingersAndProgress() {
        // Speed 1 maps to tempo 500, as the speed test shows. Play runs the count-down images 3,
        // 2, 1 in that order. The first step then plays d5 and g4, marks fingers 23 and 63, labels
        // positions 1 and 6, and shows 4% on both the label and the bar.
        prefs(RuntimeEnvironment.getApplication()).edit().putInt("speed", 1).commit();
        NewActivity activity = launchReady(0, 0);
        assertEquals(List.of(R.drawable.ready3, R.drawable.ready2, R.drawable.ready1), playFromStart(activity));
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
        assertTrue(played(activity, "d5"));
        assertTrue(played(activity, "g4"));
        assertTrue(visible(activity, R.id.finger23));
        assertTrue(visible(activity, R.id.finger63));
        assertEquals("1", text(activity, R.id.pos1));
        assertEquals("6", text(activity, R.id.pos6));
        assertEquals("4%", text(activity, R.id.ratio));
        assertEquals(4, ((android.widget.ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void playWhilePlayingPausesAndAgainResumes() throws Exception {
        NewActivity activity = launchReady(0, 0);
        // After a forward step, a second play press mid-song shows the resume icon, and timing
        // stays put through 600 ms of real time. A third press restores the pause icon and timing
        // advances past the paused value.
        touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnPlay);
        idleUntil(() -> activity.timing > 2);
        touch(activity, R.id.btnPlay);
        assertEquals(R.drawable.btn_resume, image(activity, R.id.btnPlay));
        int paused = activity.timing;
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, activity.timing);
        touch(activity, R.id.btnPlay);
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
        idleUntil(() -> activity.timing > paused);
    }

    @Test
    public void stopResetsPositionLabelsAndProgress() {
        NewActivity activity = launchReady(0, 1);
        touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnPlay);
        // Waits until the hand-position label reads 2. Stop must reset timing, the labels, the
        // percentage, the bar and the play icon.
        idleUntil(() -> "2".equals(text(activity, R.id.pos1)));
        touch(activity, R.id.btnStop);
        assertEquals(0, activity.timing);
        assertEquals("1", text(activity, R.id.pos1));
        assertEquals("6", text(activity, R.id.pos6));
        assertEquals("0%", text(activity, R.id.ratio));
        assertEquals(0, ((android.widget.ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
    }

    @Test
    public void stopDuringTheCountDownEndsItToo() {
        NewActivity activity = launchReady(0, 0);
        touch(activity, R.id.btnPlay);
        // While the count-down shows, Fwd and then Rwd presses bring iState back to 0. Play is
        // pressed again until the song runs, then Stop. The 3-second real-time wait lets any
        // pending count-down work run, and iState must still be 0 afterwards.
        idleUntil(() -> visible(activity, R.id.readySign));
        touch(activity, R.id.btnFwd);
        while (activity.iState != 0) touch(activity, R.id.btnRwd);
        touch(activity, R.id.btnPlay);
        idleUntil(() -> activity.iState == 1);
        touch(activity, R.id.btnStop);
        long end = System.currentTimeMillis() + 3000;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, activity.iState);
    }

    @Test
    public void replayStartsTheSongOverElseTheEndStops() {
        NewActivity activity = launchReady(0, 0);
        // Replay mode is saved to preferences and shown on its button. Played from step 20 with
        // replay on, the song comes round to a timing between 1 and 19 while iState stays 1. With
        // replay off, reaching the end leaves iState at 0 and the label at 0%.
        touch(activity, R.id.btnRepl);
        assertTrue(prefs(activity).getBoolean("replayMode", false));
        assertEquals(R.drawable.btn_replay, image(activity, R.id.btnRepl));
        while (activity.timing < 20) touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnPlay);
        idleUntil(() -> activity.timing > 0 && activity.timing < 20);
        assertEquals(1, activity.iState);

        touch(activity, R.id.btnRepl);
        assertFalse(prefs(activity).getBoolean("replayMode", true));
        touch(activity, R.id.btnPlay);
        while (activity.timing < 20) touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnPlay);
        idleUntil(() -> activity.iState == 0);
        assertEquals("0%", text(activity, R.id.ratio));
    }

    @Test
    public void stepsPassRestsAndSteppingBackFromTheStartStops() {
        NewActivity activity = launchReady(0, 0);
        // A worked path: Fwd from 0 goes to step 1 and plays d5. The next Fwd jumps to 3 and plays
        // g5, passing step 2. Rwd then walks 3, 2, 1 one step at a time, with iState 2 at step 1.
        // One more Rwd stops: iState 0, timing 0, and Rwd hidden.
        touch(activity, R.id.btnFwd);
        assertEquals(1, activity.timing);
        assertTrue(played(activity, "d5"));
        touch(activity, R.id.btnFwd);
        assertEquals(3, activity.timing);
        assertTrue(played(activity, "g5"));
        assertTrue(visible(activity, R.id.btnRwd));
        touch(activity, R.id.btnRwd);
        assertEquals(2, activity.timing);
        touch(activity, R.id.btnRwd);
        assertEquals(1, activity.timing);
        assertEquals(2, activity.iState);
        touch(activity, R.id.btnRwd);
        assertEquals(0, activity.iState);
        assertEquals(0, activity.timing);
        assertFalse(visible(activity, R.id.btnRwd));
    }

    @Test
    public void steppingPastTheLastNoteHidesFwdAndRwdStepsBack() {
        NewActivity activity = launchReady(0, 0);
        while (visible(activity, R.id.btnFwd)) touch(activity, R.id.btnFwd);
        shadowOf((SoundPool) ReflectionHelpers.getField(activity, "sPool")).clearPlayed();
        touch(activity, R.id.btnRwd);
        assertTrue(activity.timing < activity.MY_LENGTH);
        assertTrue(played(activity, "g5"));

        // Appends one more step to music 1: -1 on every string and 0 for position. Stepping
        // through the reloaded song then ends at timing 24.
        activity.dbHelper.getWritableDatabase().execSQL("UPDATE MUSIC_TAB SET STRING1 = STRING1 || ',-1', STRING2 = STRING2 || ',-1', "
                + "STRING3 = STRING3 || ',-1', STRING4 = STRING4 || ',-1', STRING5 = STRING5 || ',-1', STRING6 = STRING6 || ',-1', "
                + "POSITION = POSITION || ',0' WHERE MUSIC_ID = 1");
        key(activity, KeyEvent.KEYCODE_MENU);
        click(activity, R.id.music, 0);
        key(activity, KeyEvent.KEYCODE_BACK);
        while (visible(activity, R.id.btnFwd)) touch(activity, R.id.btnFwd);
        assertEquals(24, activity.timing);
    }

    @Test
    public void stepOntoAMuteSilencesAndMovesOn() {
        NewActivity activity = launchReady(2, 0);
        while (activity.timing < 10) touch(activity, R.id.btnFwd);
        assertTrue(visible(activity, R.id.finger23));
        touch(activity, R.id.btnFwd);
        assertEquals(13, activity.timing);
        assertEquals(5, activity.iPos);
        assertTrue(visible(activity, R.id.finger11));
        assertFalse(visible(activity, R.id.finger23));
    }

    @Test
    public void fingersMarkFretsFromTheHandPositionOpenStringsAndFretsOutOfReach() {
        // Song 0 of Pieces puts the hand at position 3 on its first step and marks finger21 with
        // the plain finger image. Later steps show finger11 and finger15, and an open fifth string
        // shows pick0. On the last step, finger10 uses finger_1 and finger60 shows pick0.
        NewActivity activity = launchReady(7, 0);
        touch(activity, R.id.btnFwd);
        assertEquals(3, activity.iPos);
        assertTrue(visible(activity, R.id.finger21));
        assertEquals(R.drawable.finger, image(activity, R.id.finger21));
        touch(activity, R.id.btnFwd);
        assertTrue(visible(activity, R.id.finger11));
        assertEquals(R.drawable.pick0, image(activity, R.id.finger50));
        assertFalse(visible(activity, R.id.finger21));
        touch(activity, R.id.btnFwd);
        assertTrue(visible(activity, R.id.finger15));
        while (activity.timing < activity.MY_LENGTH) touch(activity, R.id.btnFwd);
        assertTrue(visible(activity, R.id.finger10));
        assertEquals(R.drawable.finger_1, image(activity, R.id.finger10));
        assertEquals(R.drawable.pick0, image(activity, R.id.finger60));
    }

    @Test
    public void speedChoiceSetsTempoIconAndIsKeptAcrossARestart() {
        NewActivity activity = launchReady(0, 0);
        // Speed items 0 to 3 map to tempos 750, 500, 250 and 125 and to icons speed1 to speed4,
        // and item 1 reads "x 1/2". Picking a speed while playing keeps iState at 1 and playback
        // continues. A relaunch reads back 500 and speed2, so the choice is saved.
        int[] tempos = {750, 500, 250, 125};
        int[] icons = {R.drawable.speed1, R.drawable.speed2, R.drawable.speed3, R.drawable.speed4};
        for (int i = 0; i < 4; i++) {
            touch(activity, R.id.btnSpeed);
            ShadowAlertDialog speed = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("x 1/2", speed.getItems()[1].toString());
            speed.clickOnItem(i);
            assertEquals(tempos[i], activity.tempo);
            assertEquals(icons[i], image(activity, R.id.btnSpeed));
        }
        touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnPlay);
        touch(activity, R.id.btnSpeed);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, activity.iState);
        idleUntil(() -> activity.timing > 2);

        NewActivity again = launch();
        assertEquals(500, again.tempo);
        assertEquals(R.drawable.speed2, image(again, R.id.btnSpeed));
    }

    @Test
    public void tuningSetsTheFingerboardAndTheLowStrings() {
        NewActivity activity = launchReady(7, 0);
        // This song uses the dgdgbe fingerboard. Its second step plays g4 and not a4, so the
        // tuning changes which note files the low strings play.
        assertEquals(R.drawable.tune_dgdgbe, image(activity, R.id.fingerboard));
        touch(activity, R.id.btnFwd);
        touch(activity, R.id.btnFwd);
        assertTrue(played(activity, "g4"));
        assertFalse(played(activity, "a4"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndVolumeKeysChangeTheMusicVolume() {
        NewActivity activity = launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Each volume key moves STREAM_MUSIC by exactly one step.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("Touch again to exit the program.", ShadowToast.getTextOfLatestToast());
        // idleFor advances Robolectric's clock by 2.1 s, past the two-second window. The next back
        // press counts as a first press again, and only the one after it, inside the window,
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** Serves the version page on 127.0.0.1 to a CheckThread of the activity's own. */
    static AlertDialog checkVersion(String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when building the URL. The
        // handler sends the page with its exact length and then closes the exchange.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notes/1", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            NewActivity activity = launch();
            // Clearing the recorded alerts means a null result shows that this check raised no
            // alert.
            ShadowAlertDialog.reset();
            activity.mThread = activity.new CheckThread("http://127.0.0.1:" + server.getAddress().getPort() + "/notes/1", activity.sAppName);
            activity.mThread.start();
            // join() waits for the thread to finish. The idle that follows then runs whatever it
            // posted to the main thread, such as showing the alert.
            activity.mThread.join();
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aNewerVersionOffersTheUpdateInTheStore() throws Exception {
        // The page names the app and then a version, 2, which the test treats as newer. The
        // positive button must open the store page for this package with ACTION_VIEW.
        AlertDialog alert = checkVersion("<p>notes</p>\nNew Guitar Free\n2\n");
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("This software is recently updated."));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=summer.instrument.newguitar", store.getDataString());
    }

    @Test
    public void noAlertForTheSameVersionOrAPageWithoutTheApp() throws Exception {
        // Version 1 counts as the same version, and a page naming another app is ignored. Neither
        // raises an alert.
        assertNull(checkVersion("New Guitar Free\n1\n"));
        assertNull(checkVersion("Another App\n9\n"));
    }
}
